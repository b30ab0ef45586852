/*
 * Starts an embedded ElasticSearch node with its home in a new temporary directory; the tests take
 * its client, and main keeps it running on its own.
 */
package oracle.goldengate.handler.elasticsearch2x;

import java.nio.file.Files;

import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.node.Node;
import org.elasticsearch.node.NodeBuilder;

/**
 * Real ElasticSearch 2.x node, started in-process on loopback.
 */
public class ElasticSearchNode {

    public static Node start() throws Exception {
        return NodeBuilder.nodeBuilder().settings(Settings.settingsBuilder()
                .put("path.home", Files.createTempDirectory("elasticsearch").toString())).node();
    }

    public static void main(String[] args) throws Exception {
        start();
        // Joining its own thread blocks forever, which keeps the JVM and the node alive.
        Thread.currentThread().join();
    }
}
