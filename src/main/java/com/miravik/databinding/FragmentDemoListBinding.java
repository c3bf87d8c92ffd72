/*
 * Holds typed references to the views of the demo list layout, gathered once so callers reach each
 * button, card, text view, the URL input and the scroll view through a field instead of repeated
 * id lookups. inflate creates the layout from its resource and hands the root to bind; bind can
 * also be called on an already inflated root. bind looks up every child id in a fixed order and
 * passes the results to the private constructor. The root itself, a ConstraintLayout, is both the
 * value of getRoot and the container field. A layout lacking any of the ids makes bind throw
 * instead of returning a partial binding.
 */
package com.miravik.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBindings;

import com.miravik.R;

public final class FragmentDemoListBinding {
/**
 * Root of the inflated layout, kept private and exposed through getRoot; it is the same object as
 * container, since bind passes rootView for both.
 */
@NonNull
private final ConstraintLayout rootView;

/**
 * Each public view field below is set once by the constructor. Because bind rejects any null
 * lookup before constructing, none of them is null on a built binding.
 */
@NonNull
public final AppCompatButton btnBack;

@NonNull
public final AppCompatButton btnKuiklyInspirationList;

@NonNull
public final AppCompatButton btnKuiklyShakeDemo;

@NonNull
public final AppCompatButton btnOpenJsBridge;

@NonNull
public final AppCompatButton btnOpenWebview;

@NonNull
public final AppCompatButton btnShareTimeline;

@NonNull
public final AppCompatButton btnShareWechat;

@NonNull
public final AppCompatButton btnSwitchEnvironment;

@NonNull
public final AppCompatButton btnTestException;

@NonNull
public final AppCompatButton btnTestLongLag;

@NonNull
public final CardView cardBuglyTest;

@NonNull
public final CardView cardEnvironmentSwitch;

@NonNull
public final CardView cardKuiklyDemo;

@NonNull
public final CardView cardWebviewTest;

@NonNull
public final CardView cardWechatShare;

@NonNull
public final ConstraintLayout container;

@NonNull
public final AppCompatEditText etUrlInput;

@NonNull
public final NestedScrollView scrollView;

@NonNull
public final AppCompatTextView tvBuildTag;

@NonNull
public final AppCompatTextView tvDescription;

@NonNull
public final AppCompatTextView tvTitle;

/**
 * Only bind calls this constructor, after every lookup has succeeded. The argument order must
 * match bind's return statement, since many parameters share a type and a swap would still
 * compile.
 */
private FragmentDemoListBinding(
    @NonNull ConstraintLayout rootView,
    @NonNull AppCompatButton btnBack,
    @NonNull AppCompatButton btnKuiklyInspirationList,
    @NonNull AppCompatButton btnKuiklyShakeDemo,
    @NonNull AppCompatButton btnOpenJsBridge,
    @NonNull AppCompatButton btnOpenWebview,
    @NonNull AppCompatButton btnShareTimeline,
    @NonNull AppCompatButton btnShareWechat,
    @NonNull AppCompatButton btnSwitchEnvironment,
    @NonNull AppCompatButton btnTestException,
    @NonNull AppCompatButton btnTestLongLag,
    @NonNull CardView cardBuglyTest,
    @NonNull CardView cardEnvironmentSwitch,
    @NonNull CardView cardKuiklyDemo,
    @NonNull CardView cardWebviewTest,
    @NonNull CardView cardWechatShare,
    @NonNull ConstraintLayout container,
    @NonNull AppCompatEditText etUrlInput,
    @NonNull NestedScrollView scrollView,
    @NonNull AppCompatTextView tvBuildTag,
    @NonNull AppCompatTextView tvDescription,
    @NonNull AppCompatTextView tvTitle
) {
  this.rootView = rootView;
  this.btnBack = btnBack;
  this.btnKuiklyInspirationList = btnKuiklyInspirationList;
  this.btnKuiklyShakeDemo = btnKuiklyShakeDemo;
  this.btnOpenJsBridge = btnOpenJsBridge;
  this.btnOpenWebview = btnOpenWebview;
  this.btnShareTimeline = btnShareTimeline;
  this.btnShareWechat = btnShareWechat;
  this.btnSwitchEnvironment = btnSwitchEnvironment;
  this.btnTestException = btnTestException;
  this.btnTestLongLag = btnTestLongLag;
  this.cardBuglyTest = cardBuglyTest;
  this.cardEnvironmentSwitch = cardEnvironmentSwitch;
  this.cardKuiklyDemo = cardKuiklyDemo;
  this.cardWebviewTest = cardWebviewTest;
  this.cardWechatShare = cardWechatShare;
  this.container = container;
  this.etUrlInput = etUrlInput;
  this.scrollView = scrollView;
  this.tvBuildTag = tvBuildTag;
  this.tvDescription = tvDescription;
  this.tvTitle = tvTitle;
}

@NonNull
public ConstraintLayout getRoot() {
  return rootView;
}

/**
 * Inflates without attaching, then adds the root by hand when attachToParent is true, so parent
 * must be non-null in that case; passing false leaves attaching to the caller.
 */
@NonNull
public static FragmentDemoListBinding inflate(@NonNull LayoutInflater inflater,
    @Nullable ViewGroup parent, boolean attachToParent) {
  // Passing false makes the inflater return the layout root itself rather than the parent, and
  // bind needs that root as its starting view.
  View root = inflater.inflate(R.layout.fragment_demo_list, parent, false);
  if (attachToParent) {
    parent.addView(root);
  }
  return bind(root);
}

@NonNull
public static FragmentDemoListBinding bind(@NonNull View rootView) {
  // Each lookup records its id first, so a missing view can be named in the exception.
  int id;
  // The labeled block is the single exit for failures: any break skips the constructor call and
  // lands on the throw after the block, with id still holding the lookup that failed. Lookups run
  // in the listed order, so when several views are missing only the first is reported, for example
  // btn_back before tv_title.
  missingId: {
    id = R.id.btn_back;
    AppCompatButton btnBack = ViewBindings.findChildViewById(rootView, id);
    if (btnBack == null) {
      break missingId;
    }

    id = R.id.btn_kuikly_inspiration_list;
    AppCompatButton btnKuiklyInspirationList = ViewBindings.findChildViewById(rootView, id);
    if (btnKuiklyInspirationList == null) {
      break missingId;
    }

    id = R.id.btn_kuikly_shake_demo;
    AppCompatButton btnKuiklyShakeDemo = ViewBindings.findChildViewById(rootView, id);
    if (btnKuiklyShakeDemo == null) {
      break missingId;
    }

    id = R.id.btn_open_js_bridge;
    AppCompatButton btnOpenJsBridge = ViewBindings.findChildViewById(rootView, id);
    if (btnOpenJsBridge == null) {
      break missingId;
    }

    id = R.id.btn_open_webview;
    AppCompatButton btnOpenWebview = ViewBindings.findChildViewById(rootView, id);
    if (btnOpenWebview == null) {
      break missingId;
    }

    id = R.id.btn_share_timeline;
    AppCompatButton btnShareTimeline = ViewBindings.findChildViewById(rootView, id);
    if (btnShareTimeline == null) {
      break missingId;
    }

    id = R.id.btn_share_wechat;
    AppCompatButton btnShareWechat = ViewBindings.findChildViewById(rootView, id);
    if (btnShareWechat == null) {
      break missingId;
    }

    id = R.id.btn_switch_environment;
    AppCompatButton btnSwitchEnvironment = ViewBindings.findChildViewById(rootView, id);
    if (btnSwitchEnvironment == null) {
      break missingId;
    }

    id = R.id.btn_test_exception;
    AppCompatButton btnTestException = ViewBindings.findChildViewById(rootView, id);
    if (btnTestException == null) {
      break missingId;
    }

    id = R.id.btn_test_long_lag;
    AppCompatButton btnTestLongLag = ViewBindings.findChildViewById(rootView, id);
    if (btnTestLongLag == null) {
      break missingId;
    }

    id = R.id.card_bugly_test;
    CardView cardBuglyTest = ViewBindings.findChildViewById(rootView, id);
    if (cardBuglyTest == null) {
      break missingId;
    }

    id = R.id.card_environment_switch;
    CardView cardEnvironmentSwitch = ViewBindings.findChildViewById(rootView, id);
    if (cardEnvironmentSwitch == null) {
      break missingId;
    }

    id = R.id.card_kuikly_demo;
    CardView cardKuiklyDemo = ViewBindings.findChildViewById(rootView, id);
    if (cardKuiklyDemo == null) {
      break missingId;
    }

    id = R.id.card_webview_test;
    CardView cardWebviewTest = ViewBindings.findChildViewById(rootView, id);
    if (cardWebviewTest == null) {
      break missingId;
    }

    id = R.id.card_wechat_share;
    CardView cardWechatShare = ViewBindings.findChildViewById(rootView, id);
    if (cardWechatShare == null) {
      break missingId;
    }

    // The container is not looked up but is the root cast to ConstraintLayout. A root of another
    // type therefore fails here with ClassCastException rather than the missing-view message, and
    // this step sets no id because no null check follows.
    ConstraintLayout container = (ConstraintLayout) rootView;

    id = R.id.et_url_input;
    AppCompatEditText etUrlInput = ViewBindings.findChildViewById(rootView, id);
    if (etUrlInput == null) {
      break missingId;
    }

    id = R.id.scroll_view;
    NestedScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
    if (scrollView == null) {
      break missingId;
    }

    id = R.id.tv_build_tag;
    AppCompatTextView tvBuildTag = ViewBindings.findChildViewById(rootView, id);
    if (tvBuildTag == null) {
      break missingId;
    }

    id = R.id.tv_description;
    AppCompatTextView tvDescription = ViewBindings.findChildViewById(rootView, id);
    if (tvDescription == null) {
      break missingId;
    }

    id = R.id.tv_title;
    AppCompatTextView tvTitle = ViewBindings.findChildViewById(rootView, id);
    if (tvTitle == null) {
      break missingId;
    }

    return new FragmentDemoListBinding((ConstraintLayout) rootView, btnBack,
        btnKuiklyInspirationList, btnKuiklyShakeDemo, btnOpenJsBridge, btnOpenWebview,
        btnShareTimeline, btnShareWechat, btnSwitchEnvironment, btnTestException, btnTestLongLag,
        cardBuglyTest, cardEnvironmentSwitch, cardKuiklyDemo, cardWebviewTest, cardWechatShare,
        container, etUrlInput, scrollView, tvBuildTag, tvDescription, tvTitle);
  }
  // Reached only through a break. getResourceName turns the numeric id into its full name of the
  // form package:id/entry, for example ending in id/tv_title when the title view is absent, so the
  // message names the layout id rather than a number.
  String missingId = rootView.getResources().getResourceName(id);
  throw new NullPointerException("Missing required view with ID: ".concat(missingId));
}
}
