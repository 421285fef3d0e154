/*
 * Gradle plugin that sets up the project and each subproject. It picks an Ivy repository from a
 * system property or from the local network address, applies the java, groovy and idea plugins
 * when they are absent, then registers the bpmx extensions and tasks. The three configuration
 * closures are composed in apply, and the rightmost runs first, so repositories are added before
 * plugins and tasks. A separate helper compares a required build key against the one recorded in a
 * directory's version.properties.
 */
package com.calreto.plugin

import com.calreto.plugin.distribution.BpmxSuiPluginInArgs as BpmxPluginInArgs
import com.calreto.plugin.distribution.BpmxSuiPluginOutArgs as BpmxPluginOutArgs
import com.calreto.plugin.distribution.BpmxSuiPluginVars as BpmxPluginVars
import com.calreto.plugin.distribution.BpmxSuiSolveDist as BpmxSolveDist
import org.gradle.api.Plugin
import org.gradle.api.Project

class BpmxPlugin implements Plugin<Project>{
	
	Closure checkRequiredPlugins = {
		def checkPlugin = checkPluginName.curry(plugins)
		checkPlugin('java')
		checkPlugin('groovy')
		checkPlugin('idea')
	}
	
	Closure checkPluginName = { plugins, pluginName ->
		if (!plugins.hasPlugin(pluginName)){
			plugins.apply(pluginName)
		}
	}
	
	Closure addCustomRepositories = {
		String urlBpmx = System.getProperty("bpmx.repository.url", "")
		
		if (urlBpmx)
		{
			println "Repository from bpmx.repository.url"
		}
		else if (isInBpmx())
		{
			println "You are in BPMX"
			urlBpmx = "http://192.168.15.151:8111/repository/download/"
		}
		else
		{
			println "You are not in BPMX"
			urlBpmx = "http://repo.example/repository/download/"
		}
		
		project.repositories {

			repositories.ivy {
				url urlBpmx
		
				credentials {
					username = "<username>"
					password = "<password>"
				}
		   
				// Artifacts and their Ivy descriptors are both looked up by module and revision
				// under the chosen base URL.
				layout 'pattern', {
					artifact '[module]/[revision]/[artifact]-[revision].[ext]'
					ivy  '[module]/[revision]/teamcity-ivy.xml'
				}
			}
		}
	}
	
	/**
	 * Creates the three extensions before the tasks that read them. bpmxCommonDownload runs before
	 * bpmxSolveDist, and assemble, build and solveDistributions all depend on bpmxSolveDist.
	 */
	Closure extraConfig = {
		
		project.extensions.create 'bpmxPluginInArgs', BpmxPluginInArgs
		project.extensions.create 'bpmxPluginOutArgs', BpmxPluginOutArgs
		project.extensions.create 'bpmxPluginVars', BpmxPluginVars
		
		project.task(type: BpmxCommonDownload, 'bpmxCommonDownload')
		project.task(type: BpmxSolveDist, 'bpmxSolveDist')
		
		
		project.bpmxSolveDist.dependsOn bpmxCommonDownload
		
		project.assemble.dependsOn bpmxSolveDist
		project.build.dependsOn bpmxSolveDist
		project.task('solveDistributions')
		solveDistributions.dependsOn bpmxSolveDist
		
	}

	void apply(final Project project){
		println "==================================="
		println "==          BPMX PLUGIN          =="
		println "==================================="
		
		// With closure composition, a << b << c runs c, then b, then a on each project.
		project.allprojects(extraConfig << checkRequiredPlugins << addCustomRepositories)
	}
	
	// Prefers a site-local address, otherwise the first non-loopback one
	private String getIP() {
		InetAddress result = null
		Enumeration interfaces = NetworkInterface.getNetworkInterfaces()
		while (interfaces.hasMoreElements()) {
			Enumeration addresses = interfaces.nextElement().getInetAddresses()
			while (addresses.hasMoreElements()) {
				InetAddress inetAddress = addresses.nextElement()
				if (!inetAddress.isLoopbackAddress()) {
					if (inetAddress.isSiteLocalAddress()) {
						return inetAddress.getHostAddress()
					} else if (result == null) {
						result = inetAddress
					}
				}
			}
		}

		// Falls back to the host's own address only when every interface address is loopback or
		// there are none.
		return result != null ? result.getHostAddress() : InetAddress.getLocalHost().getHostAddress()
	}
	
	// Detects the internal network by the local address
	private boolean isInBpmx()
	{
		return this.getIP().contains("192.168.15.")
	}
	
	/**
	 * Returns true when no required version is known, or when version.properties under
	 * suiGenerisName carries the same build.key. Returns false when that file is missing or the
	 * keys differ.
	 */
	private boolean hasSuiGenerisVersion(Project project){
		Properties propertiesSuiGenerisAux = new Properties()
		File suiGenerisVersionAuxFile = new File(project.rootProject.projectDir.absolutePath + '/' + project.bpmxPluginVars.bpmxDirectory +
				'/suigeneris.version')
				
		if(suiGenerisVersionAuxFile.exists()){
			suiGenerisVersionAuxFile.withDataInputStream { propertiesSuiGenerisAux.load(it) }
			// A recorded file overwrites any suiGenerisVersion already set, and a file without
			// build.key sets it to null.
			project.bpmxPluginVars.suiGenerisVersion = propertiesSuiGenerisAux.getProperty('build.key')
		}
		
		// No required version known
		if (project.bpmxPluginVars.suiGenerisVersion == null) {
			return true
		}
		
		Properties propertiesSuiGeneris = new Properties()
		def suiGenerisVersionAux = null
		File suiGenerisVersionFile = new File(project.rootProject.projectDir.absolutePath + '/' + project.bpmxPluginVars.suiGenerisName +
				'/version.properties')
				
		if(suiGenerisVersionFile.exists()){
			suiGenerisVersionFile.withDataInputStream { propertiesSuiGeneris.load(it) }
			suiGenerisVersionAux = propertiesSuiGeneris.getProperty('build.key')
			
			// A missing build.key gives null, which cannot equal the required version, since that
			// is non-null at this point.
			return suiGenerisVersionAux == project.bpmxPluginVars.suiGenerisVersion
		}
		
		return false
	}
	
}
