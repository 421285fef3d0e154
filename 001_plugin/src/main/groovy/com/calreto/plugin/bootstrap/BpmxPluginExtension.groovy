/*
 * Holds the settings that the bootstrap plugin's download task reads.
 */
package com.calreto.plugin.bootstrap

import com.calreto.plugin.Distribution

import org.gradle.util.ConfigureUtil

class BpmxPluginExtension {

    String url = "https://distributions.example"
    String token
    List<Distribution> distributions = new ArrayList<>()

    void dependencies(Closure closure) {
        // The url and token are passed as they are at this call, so setting them later does not
        // reach this configuration.
        ConfigureUtil.configure(closure, new BPMXDependencies(distributions, url, token))
    }
}
