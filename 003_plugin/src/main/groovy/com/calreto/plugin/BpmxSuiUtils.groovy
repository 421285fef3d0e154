/*
 * Supports a Gradle plugin by locating an artifact download server, checking version marker files
 * against the versions held in the project's bpmxPluginVars, and copying those versions into
 * bpmxPluginOutArgs. All file paths are built under the root project directory, so each subproject
 * reads the same marker files. The copy methods fill bpmxPluginVars from files or input args, and
 * the configure methods then read those values. This means copyActivitiVersion should run before
 * configureActiviti.
 */
package com.calreto.plugin

import org.gradle.api.Project
import org.gradle.api.artifacts.Configuration
import org.gradle.api.artifacts.ConfigurationContainer

class BpmxSuiUtils {

	/**
	 * Returns true only if a TCP connection opens within timeout milliseconds. Any IOException
	 * counts as unreachable.
	 */
	boolean pingHost(String host, int port, int timeout) {
		try {
			Socket socket = new Socket()
			socket.connect(new InetSocketAddress(host, port), timeout)
			socket.close()
			return true
		} catch (IOException e) {
			return false // Either timeout or unreachable or failed DNS lookup.
		}
	}

	/**
	 * Returns the system property bpmx.repository.url when it is set, without pinging. Otherwise
	 * tries the first host before the second, waiting up to 3000 ms for each. If both fail, about
	 * six seconds pass before the IOException is thrown.
	 */
	String getTeamcityUrl() {
		if (System.getProperty("bpmx.repository.url")) {
			return System.getProperty("bpmx.repository.url")
		}
		def ipBpmx = "192.168.15.151"
		def ipExt = "external-host.example"
		int port = 8111
		def urlTeamcity = ""
		int timeout = 3000

		if(pingHost(ipBpmx, port, timeout)) {
			urlTeamcity = "http://"+ipBpmx+":"+port+"/repository/download/"
		} else if(pingHost(ipExt, port, timeout)) {
			urlTeamcity = "http://artifacts.example/repository/download/"
		} else {
			throw new IOException("Error conect to Teamcity")
		}
		println("Url Teamcity: "+urlTeamcity)

		return urlTeamcity
	}

	/**
	 * True means nothing needs fetching. The version recorded in the marker file becomes the
	 * expected version, and it is compared with the build.key in the version.properties of the
	 * suiGenerisName directory.
	 */
	boolean hasSuiGenerisVersion(Project project) {
		Properties propertiesSuiGenerisAux = new Properties()

		File suiGenerisVersionAuxFile = new File("${project.rootProject.projectDir.absolutePath}/${project.bpmxPluginVars.bpmxDirectory}/suigeneris.version")
		// When the marker exists, its build.key overwrites any earlier value. If that key is
		// missing, the value becomes null and the method returns true.
		if (suiGenerisVersionAuxFile.exists()){
			suiGenerisVersionAuxFile.withDataInputStream { propertiesSuiGenerisAux.load(it) }
			project.bpmxPluginVars.suiGenerisVersion = propertiesSuiGenerisAux.getProperty("build.key")
		}
		if(project.bpmxPluginVars.suiGenerisVersion == null) {
			return true
		}

		Properties propertiesSuiGeneris = new Properties()
		def suiGenerisVersionAux = null
		File suiGenerisVersionFile = new File("${project.rootProject.projectDir.absolutePath}/${project.bpmxPluginVars.suiGenerisName}/version.properties")
		if (suiGenerisVersionFile.exists()){
			suiGenerisVersionFile.withDataInputStream { propertiesSuiGeneris.load(it) }
			suiGenerisVersionAux = propertiesSuiGeneris.getProperty("build.key")

			return suiGenerisVersionAux == project.bpmxPluginVars.suiGenerisVersion
		}
		// An expected version exists but there is no version.properties to match it, so the method
		// reports a mismatch.
		return false
	}

	/**
	 * Compares the marker's build.number with bpmxVersion, so copyBpmxVersion must have run first.
	 * A missing marker file counts as a mismatch.
	 */
	boolean hasSuiActivitiVersion(Project project) {
		Properties propertiesSuiActiviti = new Properties()
		def suiActivitiVersion = null
		File suiActivitiVersionFile = new File("${project.rootProject.projectDir.absolutePath}/${project.bpmxPluginVars.bpmxDirectory}/suiactiviti.version")
		if (suiActivitiVersionFile.exists()){
			suiActivitiVersionFile.withDataInputStream { propertiesSuiActiviti.load(it) }
			suiActivitiVersion = propertiesSuiActiviti.getProperty("build.number")

			return suiActivitiVersion == project.bpmxPluginVars.bpmxVersion
		}
		return false
	}

	/**
	 * Removes the whole bpmx directory, including every marker file that the check methods read.
	 */
	void deleteBpmxDirectory(Project project) {
		File suiActivitiDirectory = new File("${project.rootProject.projectDir.absolutePath}/${project.bpmxPluginVars.bpmxDirectory}")

		if (suiActivitiDirectory.exists()){
			suiActivitiDirectory.deleteDir()
			println("BPMX Directory Delete")
		}
	}

	void copyBpmxVersion(Project project) {
		project.bpmxPluginVars.bpmxVersion = project.bpmxPluginInArgs.bpmxVersion
		project.bpmxPluginVars.suiActivitiImpl = project.bpmxPluginInArgs.suiActivitiImpl
		project.bpmxPluginVars.commonTestImpl = project.bpmxPluginInArgs.commonTestImpl
		project.bpmxPluginVars.commonLocationImpl = project.bpmxPluginInArgs.commonLocationImpl
	}

	/**
	 * Publishes suiGenerisVersion even when no marker exists. In that case it passes along
	 * whatever value was already in bpmxPluginVars, which may be null.
	 */
	void copySuiGenerisVersion(Project project) {
		Properties propertiesSuiGeneris = new Properties()
		File suiGenerisVersionFile = new File("${project.rootProject.projectDir.absolutePath}/${project.bpmxPluginVars.bpmxDirectory}/suigeneris.version")

		if (suiGenerisVersionFile.exists()){
			suiGenerisVersionFile.withDataInputStream { propertiesSuiGeneris.load(it) }
			project.bpmxPluginVars.suiGenerisVersion = propertiesSuiGeneris.getProperty("build.key")
		}

		project.bpmxPluginOutArgs.suiGenerisVersion = project.bpmxPluginVars.suiGenerisVersion
	}

	void copyActivitiVersion(Project project) {
		Properties propertiesActiviti = new Properties()
		File activitiVersionFile = new File("${project.rootProject.projectDir.absolutePath}/${project.bpmxPluginVars.bpmxDirectory}/activiti.version")

		// Without the file, the previously held coordinates are published unchanged.
		if (activitiVersionFile.exists()){
			activitiVersionFile.withDataInputStream { propertiesActiviti.load(it) }
			project.bpmxPluginVars.activitiVersion = propertiesActiviti.getProperty("version")
			project.bpmxPluginVars.activitiGroupId = propertiesActiviti.getProperty("groupId")
			project.bpmxPluginVars.activitiArtifactId = propertiesActiviti.getProperty("artifactId")
		}

		project.bpmxPluginOutArgs.activitiVersion = project.bpmxPluginVars.activitiVersion
		project.bpmxPluginOutArgs.activitiGroupId = project.bpmxPluginVars.activitiGroupId
		project.bpmxPluginOutArgs.activitiArtifactId = project.bpmxPluginVars.activitiArtifactId
	}

	/**
	 * Idempotent: dependencies are added only when the configuration is first created. A later
	 * call returns the existing one, even if bpmxDirectory has changed.
	 */
	Configuration configureSuiCommon(ConfigurationContainer configurations, Project project) {
		def suiCommon = configurations.findByName('suiCommon')
		if (suiCommon == null) {
			suiCommon = configurations.create('suiCommon')

			project.configurations.add(suiCommon)
			def bpmxDirectory = "${project.rootProject.projectDir.absolutePath}/${project.bpmxPluginVars.bpmxDirectory}"

			// File trees are evaluated lazily, so jars placed in lib or test after this call are
			// still included when the configuration resolves.
			project.dependencies.add("suiCommon", project.fileTree(dir: "${bpmxDirectory}/lib", include: "*.jar"))
			project.dependencies.add("suiCommon", project.fileTree(dir: "${bpmxDirectory}/test", include: "*.jar"))
		}
		return suiCommon
	}

	Configuration configureActiviti(ConfigurationContainer configurations, Project project) {
		def activiti = configurations.findByName('activiti')
		if (activiti == null) {
			activiti = configurations.create('activiti')
			project.configurations.add(activiti)

			// If the coordinates were never set, they interpolate as the text "null", producing a
			// coordinate like null:null:null.
			project.dependencies.add("activiti", project.dependencies.create("${project.bpmxPluginVars.activitiGroupId}:${project.bpmxPluginVars.activitiArtifactId}:${project.bpmxPluginVars.activitiVersion}") {
				exclude group: 'org.slf4j', module: 'slf4j-api'
				exclude group: 'com.fasterxml.jackson.core', module: 'jackson-core'
				exclude group: 'com.fasterxml.jackson.core', module: 'jackson-databind'
			})
		}
		return activiti
	}
}
