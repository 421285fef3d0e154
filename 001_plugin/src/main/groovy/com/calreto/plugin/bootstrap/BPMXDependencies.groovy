/*
 * Collects distributions through a dynamic call syntax: each method call on it, whatever the name,
 * builds one Distribution.
 */
package com.calreto.plugin.bootstrap

import com.calreto.plugin.Distribution

public class BPMXDependencies extends GroovyObjectSupport {

    private String url
    private String token
    private List<Distribution> dists

    public BPMXDependencies(List<Distribution> dists, String url, String token) {
        this.dists = dists
        this.url = url
        this.token = token
    }

    // every method called on this object adds a distribution built from its first argument
    @Override
    def invokeMethod(String name, def args) {
        add(name, args)
    }

    public void add(String name, def ext) {
        // Every distribution gets the same url and token; only the first call argument varies.
        dists.add(new Distribution(url, token, ext[0]))
    }
}
