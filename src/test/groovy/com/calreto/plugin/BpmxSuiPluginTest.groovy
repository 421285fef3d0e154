/*
 * Runs BpmxSuiPlugin in a throw-away Gradle build that reads from a loopback HTTP repository. Each
 * test builds its own repository content, because the tests need different layouts: plain version
 * folders, or a build-number folder with an ivy descriptor. The tests check unpacking into
 * bpmx-common and skipping on a second run. They also check the compile and testCompile classpaths
 * of a subproject, the helper classes that read marker files, and a build with no version set.
 */
package com.calreto.plugin

import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

import static com.calreto.plugin.GradleBuild.zip

class BpmxSuiPluginTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder()

    GradleBuild build
    File repo
    File log
    String repository

    static final String PLUGIN = 'com.calreto.plugin.BpmxSuiPlugin'

    @Before
    void start() {
        build = new GradleBuild(tmp.newFolder('build'))
        repo = tmp.newFolder('repo')
        log = tmp.newFile('http.log')
        repository = "-Dbpmx.repository.url=${build.http(repo, log)}/"
    }

    @After
    void stop() {
        build.stop()
    }

    /**
     * Resolves a path inside the bpmx-common folder, where every test expects the unpacked
     * content.
     */
    File common(String path) {
        new File(build.dir, "bpmx-common/$path")
    }

    @Test
    void solveDistUnpacksThreeArchivesThenSkips() {
        // Three archives are served, and each flag in the build script below enables one of them.
        def version = new File(repo, 'suiactiviti/1.2.57-dev')
        zip(new File(version, 'suiactiviti-1.2.57-dev.zip'), ['suiactiviti.version': 'build.number=1.2.57-dev\n', 'lib/core.jar': 'core'])
        zip(new File(version, 'common-test-1.2.57-dev.zip'), ['test/common-test.jar': 'test'])
        zip(new File(version, 'common-location-1.2.57-dev.zip'), ['metamodels/location.jar': 'location'])
        build.apply(PLUGIN, """
bpmxPluginInArgs { bpmxVersion = '1.2.57-dev'; suiActivitiImpl = true; commonTestImpl = true; commonLocationImpl = true }
task classpath { doLast {
    println 'compile: ' + project(':sub').configurations.compile.files*.name.sort()
    println 'testCompile: ' + project(':sub').configurations.testCompile.files*.name.sort()
    println 'sub plugins: ' + ['java', 'idea'].findAll { project(':sub').plugins.hasPlugin(it) }
    println 'repositories: ' + project(':sub').repositories.size() + repositories.size()
} }
""", 'sub')
        build.succeeds('bpmxSolveDist', repository)
        assert common('lib/core.jar').text == 'core'
        assert common('test/common-test.jar').text == 'test'
        assert common('metamodels/location.jar').text == 'location'
        def requests = log.text

        // The second run must not add any request to the log, yet the classpath task still sees
        // the unpacked jars.
        def output = build.succeeds('bpmxSolveDist', 'classpath', repository)
        assert log.text == requests
        assert output.contains('compile: [core.jar, location.jar]')
        // testCompile holds the compile jars plus common-test.jar, which is the only jar missing
        // from compile.
        assert output.contains('testCompile: [common-test.jar, core.jar, location.jar]')
        assert output.contains('sub plugins: [java, idea]')
        // The string concatenation evaluates left to right, so a subproject with 0 repositories
        // and a root with 1 print as "01".
        assert output.contains('repositories: 01')
    }

    @Test
    void distributionTaskTypeUnpacksEnabledArchives() {
        // The repository is laid out by build number 57, with file names ending in -1.2.57-dev-57.
        // The ivy descriptor lists all four archives.
        def build57 = new File(repo, 'suiactiviti/57')
        def names = ['suiactiviti', 'common-test', 'common-location', 'common-utils']
        names.each { zip(new File(build57, "$it-1.2.57-dev-57.zip"), ["$it/content.txt": it]) }
        new File(build57, 'teamcity-ivy.xml').text = """<ivy-module version="2.0">
  <info organisation="org" module="suiactiviti" revision="57"/>
  <publications>
${names.collect { "    <artifact name=\"$it-1.2.57-dev\" type=\"zip\" ext=\"zip\"/>" }.join('\n')}
  </publications>
</ivy-module>
"""
        // common-utils gets no enabling flag, so only the first three archives may be unpacked.
        build.apply(PLUGIN, """
bpmxPluginInArgs { buildVersion = '1.2'; buildNumber = '57'; buildBranch = 'dev'; suiActivitiImpl = true; commonTestImpl = true; commonLocationImpl = true }
task suiDownload(type: com.calreto.plugin.distribution.BpmxSuiCommonDownload)
""")
        build.succeeds('suiDownload', repository)
        names.take(3).each { assert common("$it/content.txt").text == it }
        assert !common('common-utils').exists()
    }

    @Test
    void helpersReadMarkerFilesAndConfigure() {
        common('lib').mkdirs()
        common('test').mkdirs()
        common('lib/core.jar').text = 'core'
        common('test/common-test.jar').text = 'test'
        // The activiti marker holds properties, and the test expects them to turn into the
        // dependency org.activiti:activiti-rest:5.22.0.
        common('activiti.version').text = 'version=5.22.0\ngroupId=org.activiti\nartifactId=activiti-rest\n'
        // 003 compares build.key, 001 artifact.key: the installed copy matches only the former.
        common('suigeneris.version').text = 'build.key=7\nartifact.key=7\n'
        new File(build.dir, 'suigeneris').mkdirs()
        new File(build.dir, 'suigeneris/version.properties').text = 'build.key=7\nartifact.key=6\n'
        // The helpers task builds two classes that share the simple name BpmxSuiUtils but come
        // from different packages. It prints what each one derives from the marker files.
        build.apply(PLUGIN, """
task helpers { doLast {
    def utils = new com.calreto.plugin.BpmxSuiUtils()
    def distributionUtils = new com.calreto.plugin.distribution.BpmxSuiUtils()
    println 'compile: ' + configurations.compile.dependencies.collect { "\$it.group:\$it.name:\$it.version" }
    println 'suiCommon: ' + utils.configureSuiCommon(configurations, project).files*.name.sort()
    println 'activiti: ' + distributionUtils.configureActiviti(configurations, project).dependencies.collect { "\$it.group:\$it.name:\$it.version" }
    println 'suigeneris: ' + utils.hasSuiGenerisVersion(project) + ' ' + distributionUtils.hasSuiGenerisVersion(project)
} }
""")
        def output = build.succeeds('helpers', repository)
        // The closing bracket is left out on purpose, so compile may list more dependencies after
        // the activiti one.
        assert output.contains('compile: [org.activiti:activiti-rest:5.22.0')
        assert output.contains('suiCommon: [common-test.jar, core.jar]')
        assert output.contains('activiti: [org.activiti:activiti-rest:5.22.0]')
        assert output.contains('suigeneris: true false')
    }

    @Test
    void withoutVersionSolveDistDoesNothing() {
        // An empty body leaves no version set, so bpmxSolveDist has to succeed while creating no
        // bpmx-common folder.
        build.apply(PLUGIN, '')
        def output = build.succeeds('bpmxSolveDist', 'tasks', '--all', repository)
        ['bpmxCommonDownload', 'bpmxSolveDist'].each { assert output.contains(it) }
        assert !output.contains('bpmxVersion =')
        assert !new File(build.dir, 'bpmx-common').exists()
    }
}
