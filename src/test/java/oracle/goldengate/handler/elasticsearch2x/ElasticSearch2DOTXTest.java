/*
 * Tests ElasticSearch2DOTX against one in-process node that is started once for the whole class.
 * Each test connects through port 9300 on localhost and reads the results back with the node's own
 * client.
 */
package oracle.goldengate.handler.elasticsearch2x;

import static java.util.Collections.singletonList;
import static java.util.Collections.singletonMap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import java.util.Map;

import oracle.goldengate.handler.elasticsearch.util.ElasticSearch;
import oracle.goldengate.util.ConfigException;
import oracle.goldengate.util.GGException;

import org.apache.commons.lang3.tuple.Pair;
import org.elasticsearch.client.Client;
import org.junit.BeforeClass;
import org.junit.Test;

public class ElasticSearch2DOTXTest {

    private static Client client;

    @BeforeClass
    public static void startNode() throws Exception {
        client = ElasticSearchNode.start().client();
    }

    /**
     * Builds a new client on each call so that each test can pick its own settings file and upsert
     * flag; connect comes last so that it sees all three settings.
     */
    private static ElasticSearch connect(String clientSettingsFile, boolean isUpsert) {
        ElasticSearch elasticSearch = new ElasticSearch2DOTX();
        elasticSearch.setClientSettingsFile(clientSettingsFile);
        elasticSearch.setServerAddressList(singletonList(Pair.of("localhost", 9300)));
        elasticSearch.setUpsert(isUpsert);
        elasticSearch.connect();
        return elasticSearch;
    }

    @Test
    public void writesTransactions() {
        ElasticSearch elasticSearch = connect("client.properties", false);
        elasticSearch.enqueueInsert("orders", "order", "1", singletonMap("name", "a"), null);
        elasticSearch.enqueueInsert("orders", "order", "2", singletonMap("name", "b"), "r");
        // The first batch holds the two inserts; prepareBulk then opens a new batch before the
        // update and delete are queued.
        elasticSearch.executeBulkRequest();
        elasticSearch.prepareBulk();
        elasticSearch.enqueueUpdate("orders", "order", "1", singletonMap("qty", 3), null);
        // The delete passes the same routing value "r" that the insert used, and the check below
        // reads with that routing too.
        elasticSearch.enqueueDelete("orders", "order", "2", "r");
        elasticSearch.executeBulkRequest();
        elasticSearch.close();

        Map<String, Object> stored = client.prepareGet("orders", "order", "1").get().getSource();
        assertEquals("a", stored.get("name"));
        // The update merged the qty field into the document, so the name from the insert is still
        // present.
        assertEquals(3, stored.get("qty"));
        assertFalse(client.prepareGet("orders", "order", "2").setRouting("r").get().isExists());
    }

    @Test
    public void updatesMissingDocumentOnlyWhenUpsert() {
        ElasticSearch upsert = connect("client.properties", true);
        upsert.enqueueUpdate("orders", "order", "3", singletonMap("name", "c"), null);
        upsert.executeBulkRequest();
        assertEquals("c", client.prepareGet("orders", "order", "3").get().getSource().get("name"));

        ElasticSearch update = connect("client.properties", false);
        update.enqueueUpdate("orders", "order", "4", singletonMap("name", "d"), null);
        // Without upsert, the update of missing document "4" is only queued, so the failure
        // surfaces when the bulk is sent, as a GGException.
        assertThrows(GGException.class, update::executeBulkRequest);
    }

    @Test
    public void missingClientSettingsFails() {
        // A settings file that cannot be found makes connect throw ConfigException.
        assertThrows(ConfigException.class, () -> connect("missing.properties", false));
    }
}
