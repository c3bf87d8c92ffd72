/*
 * Hosts the demo list screen: start() launches it from any Context, and onCreate inflates the
 * layout and puts a DemoListFragment into its container.
 */
package com.miravik

import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

class DemoListActivity : AppCompatActivity() {
    
    companion object {
        fun start(context: Context) {
            val intent = Intent(context, DemoListActivity::class.java)
            context.startActivity(intent)
        }
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_demo_list)
        
        // The fragment is added only on first creation, because after recreation the fragment
        // manager restores the existing one and adding another would stack a duplicate.
        if (savedInstanceState == null) {
            val fragment = DemoListFragment.newInstance()
            supportFragmentManager.beginTransaction()
                .replace(R.id.demo_fragment_container, fragment)
                .commit()
        }
        
        println("✅ DemoListActivity 已创建")
    }
    
    override fun onBackPressed() {
        println("🔙 DemoListActivity 返回按钮被点击")
        super.onBackPressed()
    }
}
