/*
 * A Gradle task that runs only on the root project, and only once bpmxVersion is set. It has
 * BpmxSuiUtils fill the Sui Generis and Activiti versions into bpmxPluginVars, prints them, then
 * publishes the Sui Generis version as two extra properties.
 */
package com.calreto.plugin.distribution

import org.gradle.api.DefaultTask
import org.gradle.api.tasks.TaskAction

class BpmxSuiSolveDist extends DefaultTask {

    BpmxSuiUtils utils = new BpmxSuiUtils()

    @TaskAction
    def task () {
        if (project != project.rootProject) {
            return // only the root project is configured
        }

        // config bpmx-plugin
        if (project.bpmxPluginVars.bpmxVersion == null) {
            // Without a bpmx version the task stops here, before any versions are copied or
            // printed.
            return
        }

        println ("bpmxVersion = " + project.bpmxPluginVars.bpmxVersion)

        // config suigeneris
        this.utils.copySuiGenerisVersion(project)
        println("suiGenerisVersion= " + project.bpmxPluginVars.suiGenerisVersion)

        // config activiti
        this.utils.copyActivitiVersion(project)
        println("activitiVersion= " + project.bpmxPluginVars.activitiVersion)

        // Errors here are printed instead of failing the build, and the properties are skipped
        // when no Sui Generis version was found.
        try {
            if (project.bpmxPluginVars.suiGenerisVersion != null) {
                project.extensions.extraProperties.setProperty('suigenerisVersion', project.bpmxPluginVars.suiGenerisVersion)
                project.extensions.extraProperties.setProperty('env.suigenerisArtifact', project.bpmxPluginVars.suiGenerisVersion)
            }
        }catch(Exception e) {
            println('Error ' + e.message)
        }
    }
}
