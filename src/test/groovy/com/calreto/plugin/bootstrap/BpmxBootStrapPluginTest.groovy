/*
 * Runs BpmxBootStrapPlugin against a loopback repository that holds two distributions. Each test
 * fetches them through bpmxDependencies, over HTTP, over rsync, or over rsync that fails and falls
 * back to HTTP. The tests check the fetched README and artifact.json files and the request log.
 */
package com.calreto.plugin.bootstrap

import com.calreto.plugin.GradleBuild
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

import static com.calreto.plugin.GradleBuild.zip

class BpmxBootStrapPluginTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder()

    GradleBuild build
    File repo
    File log

    @Before
    void start() {
        build = new GradleBuild(tmp.newFolder('build'))
        repo = tmp.newFolder('repo')
        log = tmp.newFile('http.log')
        // Each distribution is served zipped over HTTP and unpacked over rsync.
        ['com.acme:core-lib:1.2', 'com.acme:tools:2.0'].each { coordinate ->
            def (group, name, version) = coordinate.split(':')
            // The folder turns the group's dots into slashes, matching the path RSync builds from
            // the same coordinate.
            def folder = new File(repo, "${group.replace('.', '/')}/$name/$version")
            def files = ['artifact.json': """{"key": "$coordinate"}""", 'README': name]
            zip(new File(folder, "$name-${version}.zip"), files)
            files.each { file, text -> new File(folder, file).text = text }
        }
    }

    @After
    void stop() {
        build.stop()
    }

    /**
     * The build script declares one dist line for each coordinate inside the bpmx block.
     */
    GradleBuild bootstrap(String url, String... coordinates) {
        build.apply('com.calreto.plugin.bootstrap.BpmxBootStrapPlugin', """
bpmx {
    url = '$url'
    token = 't'
    dependencies {
${coordinates.collect { "        dist '$it'" }.join('\n')}
    }
}
""")
    }

    void assertFetched(String folder, String name) {
        assert new File(build.dir, "$folder/README").text == name
        assert new File(build.dir, "$folder/artifact.json").exists()
    }

    @Test
    void fetchesOverHttpThenSkipsWhenUpToDate() {
        bootstrap(build.http(repo, log), 'com.acme:core-lib:1.2', 'com.acme:tools:2.0')
        build.succeeds('bpmxDependencies')
        // core-lib is expected under core/lib, while tools stays a single folder.
        assertFetched('core/lib', 'core-lib')
        assertFetched('tools', 'tools')
        // The downloaded zip must not be left in the build root after unpacking.
        assert !new File(build.dir, 'core-lib-1.2.zip').exists()
        def requests = log.text

        assert build.succeeds('bpmxDependencies').contains(':bpmxDependencies UP-TO-DATE')
        assert log.text == requests
    }

    @Test
    void missingDistributionFails() {
        bootstrap(build.http(repo, log), 'com.acme:core-lib:9.9')
        // The HTTP server answers 404 for the missing 9.9 folder, and the build has to fail with
        // that code.
        assert build.fails('bpmxDependencies').contains('Error downloading, code: 404')
    }

    @Test
    void syncsOverRsync() {
        bootstrap(build.rsync(repo), 'com.acme:core-lib:1.2')
        build.succeeds('bpmxDependencies')
        assertFetched('core/lib', 'core-lib')
    }

    @Test
    void failedRsyncFallsBackToHttp() {
        // freePort closes its socket before returning, so nothing listens on this rsync port and
        // the sync fails. bpmx.dist.url supplies the HTTP fallback.
        bootstrap("rsync://127.0.0.1:${GradleBuild.freePort()}/dist", 'com.acme:tools:2.0')
        def output = build.succeeds('bpmxDependencies', "-Dbpmx.dist.url=${build.http(repo, log)}")
        assert output.contains('rsync of com.acme:tools:2.0 failed')
        assertFetched('tools', 'tools')
        // The fallback has to request the zip at the group/name/version path.
        assert log.text.contains('GET /com/acme/tools/2.0/tools-2.0.zip')
    }
}
