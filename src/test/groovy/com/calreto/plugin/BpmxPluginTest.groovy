/*
 * Runs BpmxPlugin in a throw-away Gradle build against a loopback HTTP repository that holds two
 * zipped archives of version 1.2.57-dev. Each test first writes the build script through bpmx,
 * then checks the result through the files unpacked under bpmx-common and the server's request
 * log. start builds the repository and server before every test, and stop ends the server
 * processes afterwards.
 */
package com.calreto.plugin

import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

import static com.calreto.plugin.GradleBuild.zip

class BpmxPluginTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder()

    GradleBuild build
    File log
    String repository

    @Before
    void start() {
        build = new GradleBuild(tmp.newFolder('build'))
        def repo = tmp.newFolder('repo')
        def version = new File(repo, 'suiactiviti/1.2.57-dev')
        zip(new File(version, 'suiactiviti-1.2.57-dev.zip'), ['suiactiviti.version': 'build.number=1.2.57-dev\n', 'lib/core.jar': 'core'])
        zip(new File(version, 'common-test-1.2.57-dev.zip'), ['test/common-test.jar': 'test'])
        log = tmp.newFile('http.log')
        // Every Gradle run gets the repository as a -D argument, with a slash after the server
        // URL.
        repository = "-Dbpmx.repository.url=${build.http(repo, log)}/"
    }

    @After
    void stop() {
        build.stop()
    }

    /**
     * A null or empty version is false to Groovy, so the ternary writes no bpmxVersion line at
     * all.
     */
    void bpmx(String version) {
        build.apply('com.calreto.plugin.BpmxPlugin', """
bpmxPluginInArgs { ${version ? "bpmxVersion = '$version'" : ''}; suiActivitiImpl = true; commonTestImpl = true }
task plugins { doLast { println 'sub plugins: ' + ['java', 'groovy', 'idea'].findAll { project(':sub').plugins.hasPlugin(it) } } }
""", 'sub')
    }

    @Test
    void solveDistDownloadsBothZipsThenSkips() {
        bpmx('1.2.57-dev')
        assert build.succeeds('bpmxSolveDist', 'plugins', repository).contains('sub plugins: [java, groovy, idea]')
        assert new File(build.dir, 'bpmx-common/lib/core.jar').text == 'core'
        assert new File(build.dir, 'bpmx-common/test/common-test.jar').text == 'test'
        def requests = log.text

        // A second run must skip the work: it prints no delete step, adds nothing to the request
        // log and leaves the unpacked jar in place.
        assert !build.succeeds('bpmxSolveDist', repository).contains('BPMX Directory Delete')
        assert log.text == requests
        assert new File(build.dir, 'bpmx-common/lib/core.jar').exists()
    }

    @Test
    void withoutVersionNothingIsDownloaded() {
        bpmx(null)
        def output = build.succeeds('bpmxSolveDist', 'tasks', '--all', repository)
        ['bpmxCommonDownload', 'bpmxSolveDist', 'solveDistributions'].each { assert output.contains(it) }
        assert !new File(build.dir, 'bpmx-common').exists()
        // The HTTP server logs each request line with its method, so a log without GET means
        // nothing was asked for.
        assert !log.text.contains('GET')
    }

    @Test
    void versionMissingFromRepositoryFails() {
        bpmx('9.9.9-dev')
        // The error names the coordinate org:suiactiviti:9.9.9-dev, while the repository folder
        // has only suiactiviti/<version>.
        assert build.fails('bpmxSolveDist', repository).contains('Could not find org:suiactiviti:9.9.9-dev')
    }
}
