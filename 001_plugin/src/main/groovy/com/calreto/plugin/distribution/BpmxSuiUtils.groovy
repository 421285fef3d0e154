/*
 * Helper methods for a Gradle plugin that inspect a BPMX install directory under the root project,
 * read version keys from properties files there and register Gradle configurations for the
 * installed artifacts. They share state through project.bpmxPluginVars: copyBpmxVersion fills it
 * from bpmxPluginInArgs, the copy readers fill version fields from files and mirror them into
 * bpmxPluginOutArgs, and the check and configure methods read those fields. configureActiviti
 * needs the activiti group, artifact and version fields set before it runs, which
 * copyActivitiVersion does from activiti.version.
 */
package com.calreto.plugin.distribution

import org.gradle.api.Project
import org.gradle.api.artifacts.Configuration
import org.gradle.api.artifacts.ConfigurationContainer

class BpmxSuiUtils {

    /*
        Get teamcity url
     */
    String getTeamcityUrl() {
        def host = 'ci.build.example'

        // The base ends in a slash, so callers can append a build path directly.
        def urlTeamcity = 'http://'+host+'/repository/download/'

        println 'Url Teamcity: ' + urlTeamcity
        return urlTeamcity
    }

    /*
        verificar si ya existe una instalación de suigeneris
     */
    boolean hasSuiGenerisVersion(Project project) {
        Properties propertiesSuiGenerisAux = new Properties()
        // When this file exists its artifact.key overwrites bpmxPluginVars.suiGenerisVersion,
        // including with null if the key is absent.
        File suiGenerisVersionAuxFile = new File(project.rootProject.projectDir.absolutePath +'/'+ project.bpmxPluginVars.bpmxDirectory + '/'+'suigeneris.version')
        if(suiGenerisVersionAuxFile.exists()) {
            suiGenerisVersionAuxFile.withDataInputStream { propertiesSuiGenerisAux.load(it) }
            project.bpmxPluginVars.suiGenerisVersion = propertiesSuiGenerisAux.getProperty('artifact.key')
        }

        // With no version from the file or set earlier, the method returns true without looking at
        // the suigeneris directory.
        if(project.bpmxPluginVars.suiGenerisVersion == null) {
            return true
        }

        Properties propertiesSuiGeneris = new Properties()
        def suiGenerisVersionAux = null
        // The installed copy lives under suiGenerisName, not the BPMX directory, and reports its
        // own artifact.key in version.properties.
        File suiGenerisVersionFile = new File(project.rootProject.projectDir.absolutePath +'/'+ project.bpmxPluginVars.suiGenerisName + '/version.properties')
        if(suiGenerisVersionFile.exists()) {
            suiGenerisVersionFile.withDataInputStream { propertiesSuiGeneris.load(it) }
            suiGenerisVersionAux = propertiesSuiGeneris.getProperty('artifact.key')
            // Groovy == compares the strings by value; a missing key gives null, which only
            // matches a null expected version, and that case already returned above.
            return suiGenerisVersionAux == project.bpmxPluginVars.suiGenerisVersion
        }

        // No version.properties means nothing is installed, so the result is false.
        return false
    }

    /*
        verificar si ya existe una instalación de activiti
     */
    boolean hasSuiActivitiVersion(Project project) {
        Properties propertiesSuiActiviti = new Properties()
        def suiActivitiVersion = null
        // The recorded key is compared with buildNumber alone, so an install from another branch
        // with the same number counts as present; for example artifact.key=57 and buildNumber 57
        // give true.
        File suiActivitiVersionFile = new File(project.rootProject.projectDir.absolutePath +'/'+ project.bpmxPluginVars.bpmxDirectory + '/'+'suiactiviti.version')
        if(suiActivitiVersionFile.exists()) {
            suiActivitiVersionFile.withDataInputStream { propertiesSuiActiviti.load(it) }
            suiActivitiVersion = propertiesSuiActiviti.getProperty('artifact.key')
            return suiActivitiVersion == project.bpmxPluginVars.buildNumber
        }

        return false
    }


    /*
    Borra el directorio BPMX del proyecto raiz
     */
    void deleteBpmxDirectory(Project project) {
        File suiActivitiDirectory = new File(project.rootProject.projectDir.absolutePath + '/' + project.bpmxPluginVars.bpmxDirectory)
        if (suiActivitiDirectory.exists()) {
            // deleteDir removes the directory with all its contents.
            suiActivitiDirectory.deleteDir()
            println 'BPMX Directory Delete'
        }
    }

    /*
        Copia los argumentos de entrada a las variables del plugin y arma bpmxVersion
     */
    void copyBpmxVersion(Project project) {

        project.bpmxPluginVars.buildNumber = project.bpmxPluginInArgs.buildNumber
        // For example buildVersion 1.2, buildNumber 57 and buildBranch dev give 1.2.57-dev; without
        // a buildNumber no version is set.
        project.bpmxPluginVars.bpmxVersion = project.bpmxPluginInArgs.buildNumber == null ? null : (project.bpmxPluginInArgs.buildVersion +'.'+ project.bpmxPluginInArgs.buildNumber +'-'+ project.bpmxPluginInArgs.buildBranch)
        project.bpmxPluginVars.suiActivitiImpl = project.bpmxPluginInArgs.suiActivitiImpl
        project.bpmxPluginVars.commonTestImpl = project.bpmxPluginInArgs.commonTestImpl
        project.bpmxPluginVars.commonLocationImpl = project.bpmxPluginInArgs.commonLocationImpl
        project.bpmxPluginVars.commonUtilsImpl = project.bpmxPluginInArgs.commonUtilsImpl
    }

    /*
        Leer la version de suigeneris del archivo suigeneris.version
     */
    void copySuiGenerisVersion(Project project) {
        Properties propertiesSuiGeneris = new Properties()
        // If the file is missing, any value already in bpmxPluginVars is kept.
        File suiGenerisVersionFile = new File(project.rootProject.projectDir.absolutePath + '/' + project.bpmxPluginVars.bpmxDirectory + '/'+'suigeneris.version')
        if(suiGenerisVersionFile.exists()) {
            suiGenerisVersionFile.withDataInputStream { propertiesSuiGeneris.load(it) }
            project.bpmxPluginVars.suiGenerisVersion = propertiesSuiGeneris.getProperty('artifact.key')
        }
        // Out args are set even when nothing was read, so they mirror whatever the plugin vars
        // hold.
        project.bpmxPluginOutArgs.suiGenerisVersion = project.bpmxPluginVars.suiGenerisVersion
    }

    /*
            Leer version, groupId y artifactId de activiti del archivo activiti.version
     */
    void copyActivitiVersion(Project project) {
        Properties propertiesActiviti = new Properties()
        // Each of version, groupId and artifactId becomes null when its key is absent from the
        // file.
        File activitiVersionFile = new File(project.rootProject.projectDir.absolutePath +'/'+ project.bpmxPluginVars.bpmxDirectory + '/'+'activiti.version')
        if(activitiVersionFile.exists()) {
            activitiVersionFile.withDataInputStream { propertiesActiviti.load(it) }
            project.bpmxPluginVars.activitiVersion = propertiesActiviti.getProperty('version')
            project.bpmxPluginVars.activitiGroupId = propertiesActiviti.getProperty('groupId')
            project.bpmxPluginVars.activitiArtifactId = propertiesActiviti.getProperty('artifactId')
        }
        // These assignments run whether or not the file exists.
        project.bpmxPluginOutArgs.activitiVersion = project.bpmxPluginVars.activitiVersion
        project.bpmxPluginOutArgs.activitiGroupId = project.bpmxPluginVars.activitiGroupId
        project.bpmxPluginOutArgs.activitiArtifactId = project.bpmxPluginVars.activitiArtifactId
    }

    /*
        Contenedor de archivo de instalacion suigeneris y su correspondiente test
     */
    Configuration configureSuiCommon(ConfigurationContainer configurations, Project project) {
        // Looking the configuration up first makes repeated calls return the same one without
        // adding its dependencies again.
        def suiCommon = configurations.findByName('suiCommon')
        if (suiCommon == null) {
            suiCommon = configurations.create('suiCommon')
            // Adiciona configuracion
            project.configurations.add(suiCommon)
            // Adiciona aplicacion al classpath
            project.dependencies.add('suiCommon', project.fileTree(dir: project.rootProject.projectDir.absolutePath +'/'+ project.bpmxPluginVars.bpmxDirectory + '/lib', include: '*.jar'))
            // The include pattern matches jars directly inside lib and test only, not in their
            // subdirectories.
            project.dependencies.add('suiCommon', project.fileTree(dir: project.rootProject.projectDir.absolutePath +'/'+ project.bpmxPluginVars.bpmxDirectory + '/test', include: '*.jar'))
        }
        return suiCommon
    }

    /*
        Contenedor de archivo de instalacion de activiti-rest
     */
    Configuration configureActiviti(ConfigurationContainer configurations, Project project) {
        // As with suiCommon, the dependency is added only when the configuration is first created.
        def activiti = configurations.findByName('activiti')
        if (activiti == null) {
            activiti = configurations.create('activiti')
            // Adiciona configuracion
            project.configurations.add(activiti)
            // Adiciona la aplicacion al classpath
            project.dependencies.add('activiti', project.dependencies.create(project.bpmxPluginVars.activitiGroupId +':'+
                    project.bpmxPluginVars.activitiArtifactId +':'+ project.bpmxPluginVars.activitiVersion) {
                // These transitive modules are left out of the resolved activiti files.
                exclude group: 'org.slf4j', module: 'slf4j-api'
                exclude group: 'com.fasterxml.jackson.core', module: 'jackson-core'
                exclude group: 'com.fasterxml.jackson.core', module: 'jackson-databind'})
        }
        return activiti
    }


}
