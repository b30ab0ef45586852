package org.elasticsearch.shield;

import org.elasticsearch.plugins.Plugin;

/**
 * Stand-in for Elastic's commercial Shield client plugin: it lets the client build and signs nothing in.
 */
public class ShieldPlugin extends Plugin {

    /**
     * Adds no modules or settings, so unlike Shield nothing is secured.
     */
    @Override
    public String name() {
        return "shield";
    }

    @Override
    public String description() {
        return "stand-in";
    }
}
