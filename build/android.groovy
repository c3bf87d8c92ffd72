// Android build step for Maven (run by gmavenplus in generate-sources).
//  1. Resolves ${android.libs} transitively the way Gradle does (highest version wins,
//     version ranges like [1.7.1] are pinned, POM dependencies without <type> may be AARs).
//  2. Unpacks every AAR (also AARs that Maven resolved itself, e.g. androidx.test:monitor)
//     and puts classes.jar (+ libs/*.jar) on the compile and test class path as system
//     dependencies; plain jars of the closure are added as ordinary dependencies.
//  3. Runs Debian's aapt over the app's res/ plus every AAR's res/ and writes R.java for the
//     app package, every library package and ${android.extraPackages}, and resources.ap_.
//  4. Writes com/android/tools/test_config.properties for Robolectric.
//  0. Compiles src/main/java minus the files listed in build/pending.txt (through a tree of
//     links in target/android/src), plus every stubs/*/ folder (stubs/backend with the tests only).
import groovy.xml.XmlSlurper
import java.util.zip.ZipFile
import org.apache.maven.artifact.versioning.ComparableVersion
import org.apache.maven.model.Dependency
import org.apache.maven.model.Exclusion
import org.apache.maven.model.Resource
import org.eclipse.aether.RepositorySystem
import org.eclipse.aether.artifact.DefaultArtifact
import org.eclipse.aether.resolution.ArtifactDescriptorRequest
import org.eclipse.aether.resolution.ArtifactRequest
import org.eclipse.aether.resolution.ArtifactResolutionException
import org.eclipse.aether.resolution.VersionRangeRequest

def t0 = System.currentTimeMillis()
def props = project.properties
def repoSystem = session.container.lookup(RepositorySystem)
def repoSession = session.repositorySession
def repos = project.remoteProjectRepositories
def base = project.basedir
def out = new File(project.build.directory, 'android')
out.mkdirs()

def listProp = { String name ->
    (props.getProperty(name) ?: '').readLines()*.replaceAll(/#.*/, '')*.trim()
        .collectMany { it.split(/[\s,]+/) as List }.findAll { it }
}

// ---------------------------------------------------------------- 0. sources
def mainJava = new File(base, 'src/main/java')
def pendingFile = new File(base, 'build/pending.txt')
def pending = pendingFile.file ? pendingFile.readLines()*.replaceAll(/#.*/, '')*.trim()
        .findAll { it }.collect { it.split(/\s+/)[0] } as Set : [] as Set
def srcTree = new File(out, 'src')
srcTree.deleteDir(); srcTree.mkdirs()
def missingPending = new HashSet(pending)
mainJava.eachFileRecurse { f ->
    if (f.directory) return
    def rel = mainJava.toPath().relativize(f.toPath()).toString()
    if (missingPending.remove(rel)) return
    def link = new File(srcTree, rel)
    link.parentFile.mkdirs()
    java.nio.file.Files.createSymbolicLink(link.toPath(), f.toPath())
}
if (missingPending) log.warn("android: build/pending.txt names files that are not in src/main/java: ${missingPending.take(5)}")
project.compileSourceRoots.remove(mainJava.absolutePath)
project.addCompileSourceRoot(srcTree.absolutePath)
def stubs = new File(base, 'stubs')
if (stubs.directory) stubs.eachDir { d ->
    if (d.name == 'backend') project.addTestCompileSourceRoot(d.absolutePath)
    else project.addCompileSourceRoot(d.absolutePath)
}
log.info("android: ${pending.size()} files of src/main/java pending (build/pending.txt)")

// ---------------------------------------------------------------- 1. resolve
def wanted = listProp('android.libs')
def excluded = listProp('android.libs.exclude') as Set
def chosen = [:]                                  // ga -> version
def edges = [:].withDefault { new LinkedHashSet() } // ga -> child gas
def queue = new ArrayDeque()

def pinVersion = { String g, String a, String v ->
    if (!(v.startsWith('[') || v.startsWith('('))) return v
    def m = v =~ /^\[([^,\]]+)\]$/
    if (m) return m[0][1]
    m = v =~ /^\[([^,]+),\s*([^\]]+)\]$/
    if (m && m[0][1] == m[0][2]) return m[0][1]
    def r = repoSystem.resolveVersionRange(repoSession,
            new VersionRangeRequest(new DefaultArtifact(g, a, 'pom', v), repos, null))
    if (r.highestVersion == null) throw new IllegalStateException("no version of $g:$a in $v")
    return r.highestVersion.toString()
}
def constraints = [:]   // ga -> lowest allowed version (a POM's own <dependencyManagement>, as Gradle metadata constraints)
def newer = { String x, String y -> y == null ? x : (x == null ? y : (new ComparableVersion(x) >= new ComparableVersion(y) ? x : y)) }
def offer = { String g, String a, String v, String from ->
    def ga = "$g:$a".toString()
    if (excluded.contains(ga) || excluded.contains("$g:*".toString())) return
    if (from) edges[from] << ga
    v = newer(v, constraints[ga])
    def cur = chosen[ga]
    if (cur == null || new ComparableVersion(v) > new ComparableVersion(cur)) {
        chosen[ga] = v
        queue << ga
    }
}
def resolveFile = { String g, String a, String ext, String v ->
    repoSystem.resolveArtifact(repoSession,
            new ArtifactRequest(new DefaultArtifact(g, a, ext, v), repos, null)).artifact.file
}
def poms = [:]   // "ga:v" -> parsed POM
def pomOf = { String g, String a, String v ->
    poms.computeIfAbsent("$g:$a:$v".toString()) { new XmlSlurper().parse(resolveFile(g, a, 'pom', v)) }
}
wanted.each { c ->
    def p = c.split(':')
    if (p.length != 3) throw new IllegalArgumentException("android.libs entry must be g:a:v: $c")
    offer(p[0], p[1], p[2], null)
}
def seen = new HashSet()
while (queue) {
    def ga = queue.poll()
    def v = chosen[ga]
    if (!seen.add("$ga:$v".toString())) continue
    def (g, a) = ga.split(':')
    def desc = repoSystem.readArtifactDescriptor(repoSession,
            new ArtifactDescriptorRequest(new DefaultArtifact(g, a, 'pom', v), repos, null))
    desc.dependencies.each { d ->
        if (d.optional || !(d.scope in ['compile', 'runtime', ''])) return
        def x = d.artifact
        if (x.classifier) return
        offer(x.groupId, x.artifactId, pinVersion(x.groupId, x.artifactId, x.version), ga)
    }
    // androidx publishes its "same version" constraints as <dependencyManagement> in the POM
    pomOf(g, a, v).dependencyManagement.dependencies.dependency.each { m ->
        def mv = m.version.text().trim()
        if (m.scope.text() == 'import' || !mv || mv.contains('$')) return
        def mga = "${m.groupId.text().trim()}:${m.artifactId.text().trim()}".toString()
        mv = pinVersion(m.groupId.text().trim(), m.artifactId.text().trim(), mv)
        constraints[mga] = newer(mv, constraints[mga])
        if (chosen[mga] != null && new ComparableVersion(mv) > new ComparableVersion(chosen[mga])) {
            chosen[mga] = mv
            queue << mga
        }
    }
}

def mavenArtifacts = project.artifacts.collectEntries { ["${it.groupId}:${it.artifactId}".toString(), it] }

// topological order: a library before the libraries it depends on (its resources win)
def order = []
def visiting = new HashSet()
def visit
visit = { String ga ->
    if (!visiting.add(ga)) return
    edges[ga].each { visit(it) }
    order << ga
}
wanted.each { visit(it.split(':')[0..1].join(':')) }
chosen.keySet().each { visit(it) }
order = order.reverse()

def aars = []   // [ga, version, file]
def injected = []
order.each { String ga ->
    def v = chosen[ga]
    def (g, a) = ga.split(':')
    def mav = mavenArtifacts[ga]
    if (mav != null && mav.type != 'aar') {
        // Maven already has this jar: keep it if it is on the compile path and not older
        // (Gradle semantics: the highest version wins), else add it directly below.
        if (mav.scope == 'provided' || (mav.scope in ['compile', 'system'] &&
                new ComparableVersion(mav.version) >= new ComparableVersion(v))) return
        if (new ComparableVersion(mav.version) > new ComparableVersion(v)) v = mav.version
    }
    // packaging from the POM: aar, jar (or bundle), pom (no file)
    def packaging = (pomOf(g, a, v).packaging.text() ?: 'jar').trim()
    if (packaging == 'pom') return
    File f = null
    def type = packaging == 'aar' ? 'aar' : 'jar'
    try { f = resolveFile(g, a, type, v) } catch (ArtifactResolutionException e) {
        type = type == 'aar' ? 'jar' : 'aar'
        f = resolveFile(g, a, type, v)
    }
    if (type == 'aar') { aars << [ga, v, f]; return }
    def dep = new Dependency(groupId: g, artifactId: a, version: v, type: 'jar', scope: 'compile')
    dep.addExclusion(new Exclusion(groupId: '*', artifactId: '*'))
    project.dependencies << dep
    injected << "$ga:$v"
}
// AARs that Maven resolved on its own (typed aar in some POM, e.g. robolectric -> androidx.test:monitor)
project.artifacts.findAll { it.type == 'aar' && !chosen.containsKey("${it.groupId}:${it.artifactId}".toString()) }.each {
    aars << ["${it.groupId}:${it.artifactId}".toString(), it.version, it.file]
}

// ---------------------------------------------------------------- 2. unpack AARs
// AARs are built by aapt2; Debian's aapt (v1) needs a few of its shorthands spelled out.
def sanitize = { File res ->
    if (!res.directory) return
    def macros = [:]
    def xmls = []
    res.eachFileRecurse { f -> if (f.file && f.name.endsWith('.xml')) xmls << f }
    xmls.findAll { it.parentFile.name.startsWith('values') }.each { f ->
        (f.text =~ /(?s)<macro\s+name="([^"]+)"\s*>(.*?)<\/macro>/).each { m -> macros[m[1]] = m[2].trim() }
    }
    xmls.each { f ->
        def t = f.text
        def o = t
        if (f.parentFile.name.startsWith('values')) {
            t = t.replaceAll(/(?s)\s*<macro\s+name="[^"]+"\s*>.*?<\/macro>/, '')
            // <id name="x"/>  ->  <item type="id" name="x"/>
            t = t.replaceAll(/<id\s+name="([^"]+)"\s*(\/>|>\s*<\/id>)/, '<item type="id" name="$1"/>')
            // a framework attribute may be referenced in a declare-styleable, not given a format
            t = t.replaceAll(/<attr\s+format="[^"]*"\s+name="(android:[^"]+)"/, '<attr name="$1"')
            t = t.replaceAll(/<attr\s+name="(android:[^"]+)"\s+format="[^"]*"/, '<attr name="$1"')
            // <dimen>30%</dimen> (a fraction) is aapt2-only
            t = t.replaceAll(/<dimen\s+name="([^"]+)"\s*>\s*(-?[0-9.]+%p?)\s*<\/dimen>/, '<item type="dimen" name="$1" format="fraction">$2</item>')
        }
        else {
            // aapt2 accepts @id/x before the @+id/x that defines it; aapt wants @+id
            t = t.replaceAll(/="@id\//, '="@+id/')
        }
        if (macros && t.contains('@macro/')) {
            t = t.replaceAll(/@macro\/([A-Za-z0-9_.]+)/) { all, n -> macros.containsKey(n) ? macros[n] : all }
        }
        if (t != o) f.text = t
    }
}

def unzip = { File zip, File dest ->
    def stamp = new File(dest, '.unpacked')
    def key = "${zip.absolutePath} ${zip.lastModified()}"
    if (stamp.file && stamp.text == key) return
    dest.deleteDir(); dest.mkdirs()
    new ZipFile(zip).withCloseable { zf ->
        zf.entries().each { e ->
            if (e.directory) return
            def n = e.name
            if (!(n == 'classes.jar' || n == 'AndroidManifest.xml' || n == 'R.txt' ||
                  n.startsWith('res/') || n.startsWith('assets/') || (n.startsWith('libs/') && n.endsWith('.jar')) ||
                  n.startsWith('jni/'))) return
            def o = new File(dest, n)
            if (!o.canonicalPath.startsWith(dest.canonicalPath + File.separator)) throw new IOException("bad entry $n")
            o.parentFile.mkdirs()
            zf.getInputStream(e).withCloseable { ins -> o.withOutputStream { it << ins } }
        }
    }
    sanitize(new File(dest, 'res'))
    stamp.text = key
}
def libs = []   // [ga, dir, package]
aars.each { ga, v, File f ->
    def (g, a) = ga.split(':')
    def dir = new File(out, "aars/$g/$a")
    unzip(f, dir)
    def jars = []
    if (new File(dir, 'classes.jar').file) jars << new File(dir, 'classes.jar')
    if (new File(dir, 'libs').directory) new File(dir, 'libs').eachFileMatch(~/.*\.jar/) { jars << it }
    jars.eachWithIndex { File j, int i ->
        def dep = new Dependency(groupId: g, artifactId: i == 0 ? a : "$a--${j.name - '.jar'}", version: v,
                type: 'jar', scope: 'system', systemPath: j.absolutePath)
        dep.addExclusion(new Exclusion(groupId: '*', artifactId: '*'))
        project.dependencies << dep
    }
    if (new File(dir, 'jni').directory) log.info("android: $ga ships native libraries (jni/), not loaded on the JVM")
    def man = new File(dir, 'AndroidManifest.xml')
    def pkg = man.file ? new XmlSlurper().parse(man).@package.text() : null
    libs << [ga, dir, pkg]
    injected << "$ga:$v (aar)"
}
// Maven must resolve the project's class path again, now with the added dependencies.
project.setResolvedArtifacts(null)
project.setDependencyArtifacts(null)
new File(out, 'libraries.txt').text = injected.join('\n') + '\n'
log.info("android: ${chosen.size()} libraries in the closure, ${aars.size()} AARs, ${injected.size()} class path entries added (see target/android/libraries.txt)")

// ---------------------------------------------------------------- 3. aapt
def manifest = new File(base, 'src/main/AndroidManifest.xml')
def appPkg = props.getProperty('android.package') ?: new XmlSlurper().parse(manifest).@package.text()
def resDirs = [new File(base, 'src/main/res')].findAll { it.directory } +
        libs.collect { new File(it[1], 'res') }.findAll { it.directory && it.list().length > 0 }
def extraPkgs = new LinkedHashSet(listProp('android.extraPackages'))
libs.each { ga, dir, pkg ->
    def rtxt = new File(dir, 'R.txt')
    if (pkg && rtxt.file && rtxt.length() > 0) extraPkgs << pkg
}
extraPkgs.remove(appPkg)
extraPkgs.removeAll(listProp('android.rPackages.skip'))
// an R.java already in the sources (hand-written, hard-coded ids) would clash with a generated one
extraPkgs.removeAll { pkg ->
    def own = project.compileSourceRoots.collect { new File(it, pkg.replace('.', '/') + '/R.java') }.find { it.file }
    if (own) log.warn("android: not generating ${pkg}.R, the sources have $own")
    own != null
}

// assets: app first, then libraries (first one wins)
def assets = new File(out, 'assets')
def assetDirs = [new File(base, 'src/main/assets')] + libs.collect { new File(it[1], 'assets') }
def rGen = new File(project.build.directory, 'generated-sources/android-r')
def apk = new File(out, 'resources.ap_')
def fwRes = new File(props.getProperty('android.frameworkRes'))
def supplement = new File(out, 'android-supplement.apk')
def args = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
            '-M', manifest.absolutePath,
            '-I', fwRes.absolutePath,
            '-J', rGen.absolutePath,
            '-F', apk.absolutePath,
            '-A', assets.absolutePath]
if (extraPkgs) args += ['--extra-packages', extraPkgs.join(':')]
resDirs.each { args += ['-S', it.absolutePath] }

def fingerprint = { List<File> dirs ->
    long n = 0, newest = 0
    dirs.findAll { it.exists() }.each { d ->
        if (d.file) { n++; newest = Math.max(newest, d.lastModified()) }
        else d.eachFileRecurse { f -> n++; newest = Math.max(newest, f.lastModified()) }
    }
    "$n/$newest"
}
def run = { List<String> cmd, String what ->
    def p = new ProcessBuilder(cmd).redirectErrorStream(true).start()
    def text = p.inputStream.text
    def rc = p.waitFor()
    if (what != 'aapt-dump') new File(out, "${what}.log").text = text
    if (rc != 0) throw new IllegalStateException("$what failed (exit $rc), see target/android/${what}.log:\n" +
            text.readLines().findAll { !it.startsWith('ResourceType W') }.take(40).join('\n'))
    text
}

// Debian's framework-res.apk is Android 10 (API 29). Names that newer AARs reference from the
// android package (android:lStar, @android:color/system_*) are compiled into a small extra
// package "android" (aapt -x), with the ids that android-all's android.R gives them.
def buildSupplement = {
    def fwNames = new File(out, 'framework-res.names')
    def fwKey = "${fwRes.absolutePath} ${fwRes.lastModified()}"
    if (!fwNames.file || fwNames.readLines()[0] != fwKey) {
        def names = new TreeSet()
        run(['aapt', 'dump', 'resources', fwRes.absolutePath], 'aapt-dump').eachLine { l ->
            def m = l =~ /spec resource 0x[0-9a-f]+ android:([a-z]+\/[A-Za-z0-9_.]+):/
            if (m) names << m[0][1]
        }
        if (names.isEmpty()) throw new IllegalStateException("aapt could not read $fwRes")
        fwNames.text = ([fwKey] + names).join('\n') + '\n'
    }
    def known = fwNames.readLines().drop(1) as Set
    def referenced = new TreeSet()
    resDirs.each { d ->
        d.eachFileRecurse { f ->
            if (!f.file || !f.name.endsWith('.xml')) return
            def t = f.text
            (t =~ /android:([A-Za-z0-9_]+)\s*=/).each { referenced << "attr/${it[1]}".toString() }
            (t =~ /name="android:([A-Za-z0-9_]+)"/).each { referenced << "attr/${it[1]}".toString() }
            (t =~ /\?android:(?:attr\/)?([A-Za-z0-9_]+)/).each { referenced << "attr/${it[1]}".toString() }
            (t =~ /@android:([a-z]+)\/([A-Za-z0-9_.]+)/).each { referenced << "${it[1]}/${it[2]}".toString() }
        }
    }
    def missing = referenced.findAll { !known.contains(it) }
    supplement.delete()
    if (!missing) return
    def androidAll = mavenArtifacts['org.robolectric:android-all']
    if (androidAll == null) throw new IllegalStateException('org.robolectric:android-all must be a (provided) dependency')
    def cl = new URLClassLoader([androidAll.file.toURI().toURL()] as URL[], (ClassLoader) null)
    // formats of newer framework attributes (android.R has only their ids)
    def attrFormats = [lStar: 'float', preferKeepClear: 'boolean', autoHandwritingEnabled: 'boolean',
                       windowOptOutEdgeToEdgeEnforcement: 'boolean', windowSplashScreenBackground: 'color',
                       windowSplashScreenIconBackgroundColor: 'color', windowSplashScreenAnimatedIcon: 'reference',
                       windowSplashScreenAnimationDuration: 'integer', windowSplashScreenBrandingImage: 'reference']
    def values = new StringBuilder('<resources>\n')
    def pub = new StringBuilder('<resources>\n')
    def supplied = []
    missing.each { String tn ->
        def (type, name) = tn.split('/')
        Integer id = null
        try { id = cl.loadClass("android.R\$$type").getField(name.replace('.', '_')).getInt(null) } catch (Exception ignored) {}
        if (id == null) return   // not public in android-all either: aapt will report it
        switch (type) {
            case 'attr':
                def fmt = attrFormats[name]
                if (!fmt) {
                    fmt = 'reference|string|integer|boolean|color|float|dimension|fraction'
                    log.warn("android: format of android:attr/$name unknown, using $fmt")
                }
                values << "  <attr name=\"$name\" format=\"$fmt\"/>\n"; break
            case 'color': case 'drawable': values << "  <item type=\"$type\" name=\"$name\">#00000000</item>\n"; break
            case 'dimen': values << "  <dimen name=\"$name\">0dp</dimen>\n"; break
            case 'string': values << "  <string name=\"$name\"></string>\n"; break
            case 'integer': values << "  <integer name=\"$name\">0</integer>\n"; break
            case 'bool': values << "  <bool name=\"$name\">false</bool>\n"; break
            case 'id': values << "  <item type=\"id\" name=\"$name\"/>\n"; break
            default: return   // styles etc.: not supplied (see notes)
        }
        pub << "  <public type=\"$type\" name=\"$name\" id=\"0x${Integer.toHexString(id)}\"/>\n"
        supplied << tn
    }
    if (!supplied) return
    def sdir = new File(out, 'android-supplement')
    sdir.deleteDir(); new File(sdir, 'res/values').mkdirs()
    new File(sdir, 'AndroidManifest.xml').text = '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>\n'
    new File(sdir, 'res/values/values.xml').text = values.append('</resources>\n').toString()
    new File(sdir, 'res/values/public.xml').text = pub.append('</resources>\n').toString()
    run(['aapt', 'package', '-x', '-f', '-M', new File(sdir, 'AndroidManifest.xml').absolutePath,
         '-S', new File(sdir, 'res').absolutePath, '-F', supplement.absolutePath], 'aapt-supplement')
    log.info("android: ${supplied.size()} framework names newer than framework-res.apk supplied, e.g. ${supplied.take(3)}")
}

def stampFile = new File(out, 'aapt.stamp')
def stamp = args.join(' ') + '\n' + fingerprint(resDirs + assetDirs + [manifest])
if (stampFile.file && stampFile.text == stamp && apk.file && rGen.directory) {
    log.info('android: resources up to date')
} else {
    assets.deleteDir(); assets.mkdirs()
    assetDirs.findAll { it.directory }.each { d ->
        d.eachFileRecurse { f ->
            if (f.directory) return
            def o = new File(assets, d.toPath().relativize(f.toPath()).toString())
            if (!o.exists()) { o.parentFile.mkdirs(); o.bytes = f.bytes }
        }
    }
    buildSupplement()
    def cmd = new ArrayList(args)
    // the supplement must come first: libandroidfw takes a type's entry count from the first package
    if (supplement.file) cmd.addAll(cmd.indexOf('-I'), ['-I', supplement.absolutePath])
    rGen.deleteDir(); rGen.mkdirs()
    new File(out, 'aapt-args.txt').text = cmd.join('\n') + '\n'
    run(cmd, 'aapt')
    stampFile.text = stamp
    log.info("android: aapt wrote R for ${1 + extraPkgs.size()} packages from ${resDirs.size()} res folders")
}
project.addCompileSourceRoot(rGen.absolutePath)

// ---------------------------------------------------------------- 4. Robolectric
def cfgDir = new File(project.build.directory, 'generated-test-resources/android')
def cfg = new File(cfgDir, 'com/android/tools/test_config.properties')
cfg.parentFile.mkdirs()
def pr = new Properties()
pr.setProperty('android_merged_manifest', manifest.absolutePath)
pr.setProperty('android_merged_assets', assets.absolutePath)
pr.setProperty('android_resource_apk', apk.absolutePath)
pr.setProperty('android_custom_package', appPkg)
def sw = new StringWriter(); pr.store(sw, null)
def body = sw.toString().readLines().findAll { !it.startsWith('#') }.sort().join('\n') + '\n'
if (!cfg.file || cfg.text != body) cfg.text = body
// Robolectric fetches android-all itself; point it at the jar Maven already resolved (no second download)
def deps = new File(cfgDir, 'robolectric-deps.properties')
def depLines = mavenArtifacts.values().findAll { it.groupId == 'org.robolectric' && it.artifactId.startsWith('android-all') }
        .collect { "${it.groupId}\\:${it.artifactId}\\:${it.version}=${it.file.absolutePath}" }.sort()
def depBody = depLines.join('\n') + '\n'
if (!deps.file || deps.text != depBody) deps.text = depBody
project.addTestResource(new Resource(directory: cfgDir.absolutePath))
log.info("android: done in ${System.currentTimeMillis() - t0} ms")
