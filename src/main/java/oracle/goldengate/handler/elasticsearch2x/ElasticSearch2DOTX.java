/*
 * Sends delete, insert and update operations to an Elasticsearch 2.x cluster over a transport
 * client, grouping them into one bulk request. connect must run first: it loads client settings
 * from a classpath resource, builds the client, adds each configured server address and creates
 * the first bulk request. The enqueue methods add actions to that shared bulk request.
 * executeBulkRequest sends it, prepareBulk starts a new batch, and close shuts the client down.
 */
package oracle.goldengate.handler.elasticsearch2x;

import java.io.InputStream;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Map;

import oracle.goldengate.handler.elasticsearch.util.ElasticSearch;
import oracle.goldengate.util.ConfigException;
import oracle.goldengate.util.GGException;

import org.apache.commons.lang3.tuple.Pair;
import org.elasticsearch.action.bulk.BulkRequestBuilder;
import org.elasticsearch.action.bulk.BulkResponse;
import org.elasticsearch.action.delete.DeleteRequestBuilder;
import org.elasticsearch.action.index.IndexRequestBuilder;
import org.elasticsearch.action.update.UpdateRequestBuilder;
import org.elasticsearch.client.transport.TransportClient;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.common.transport.InetSocketTransportAddress;
import org.elasticsearch.shield.ShieldPlugin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client implementation for the 2.x version of ElasticSearch.
 *
 */
public class ElasticSearch2DOTX extends ElasticSearch {

    /**
     * Created by connect; every other method uses it, so they must not be called before connect
     * succeeds.
     */
    private TransportClient client;

    /**
     * Batch shared by the enqueue methods; it is replaced by connect and prepareBulk, never by
     * execution.
     */
    private BulkRequestBuilder bulkRequest;

    private static final Logger logger = LoggerFactory.getLogger(ElasticSearch2DOTX.class);


    @Override
    public void connect() {
        // Resource that will be closed upon exit of the try.
        try (InputStream inputStream = getClass().getResourceAsStream("/" + clientSettingsFile)) {

            // The resource is looked up from the classpath root because of the leading slash, and
            // the file name is also passed so the settings loader can tell the file's format.
            final Settings settings = Settings.settingsBuilder().loadFromStream(clientSettingsFile, inputStream)
                    .build();

            Map<String, String> settingsMap = settings.getAsMap();

            logger.info("**BEGIN ElasticSearch client settings**");
            settingsMap.forEach((k, v) -> logger.info("    key[{}] value[{}]", k, v));

            TransportClient.Builder transportClientBuilder = TransportClient.builder();
            transportClientBuilder.settings(settings);

            // Auto-detect if we are using the "Shield" plugin. If so then enable it.
            if (settingsMap.containsKey("shield.user") == true) {
                transportClientBuilder.addPlugin(ShieldPlugin.class);
            }
            client = transportClientBuilder.build();

            // Each host is resolved with InetAddress.getByName, so an unknown host throws here and
            // is turned into a ConfigException by the catch below.
            for (Pair<String, Integer> serverAddress : serverAddressList) {
                String host = serverAddress.getKey();
                Integer port = serverAddress.getValue();
                client.addTransportAddress(
                        new InetSocketTransportAddress(
                                InetAddress.getByName(host), port
                        ));
                logger.info("Connecting to Server[{}] Port[{}]", host, port);
            }
            logger.info("Client node name:  {}", client.nodeName());
            logger.info("Connected nodes: {}", Arrays.toString(client.connectedNodes().toArray()));
            logger.info("Filtered nodes: {}", Arrays.toString(client.filteredNodes().toArray()));
            logger.info("**END ElasticSearch client settings**");

            // Creates the initial batch so that enqueue calls made right after connect have a
            // request to add to.
            bulkRequest = client.prepareBulk();
        } catch (Exception e) {
            logger.error("Unable to establish connection. Check handler properties and client settings configuration.", e);
            throw new ConfigException("Unable to establish connection.", e);
        }
    }

    @Override
    public void enqueueDelete(String index, String type, String key, String routeVal) {
        DeleteRequestBuilder deleteRequestBuilder = client.prepareDelete(index, type, key);

        // With a null routeVal no routing is set, and Elasticsearch routes the action by the
        // document id.
        if (routeVal != null) {
            deleteRequestBuilder.setRouting(routeVal);
        }
        bulkRequest.add(deleteRequestBuilder);
    }

    @Override
    public void enqueueInsert(String index, String type, String key, Map<String, Object> source, String routeVal) {
        IndexRequestBuilder indexRequestBuilder = client.prepareIndex(index, type, key).setSource(source);

        if (routeVal != null) {
            indexRequestBuilder.setRouting(routeVal);
        }
        bulkRequest.add(indexRequestBuilder);
    }

    @Override
    public void enqueueUpdate(String index, String type, String key, Map<String, Object> source, String routeVal) {
        // When isUpsert is true, an update for a missing document creates it from source; when
        // false, that item fails inside the bulk response.
        UpdateRequestBuilder updateRequestBuilder = client.prepareUpdate(index, type, key).setDoc(source).
                setDocAsUpsert(isUpsert);

        if (routeVal != null) {
            updateRequestBuilder.setRouting(routeVal);
        }
        bulkRequest.add(updateRequestBuilder);
    }

    @Override
    public void executeBulkRequest() {
        try {
            // Blocks until the whole batch has been answered.
            BulkResponse bulkResponse = bulkRequest.execute().get();
            if (logger.isDebugEnabled()) {
                logger.debug("Bulk execute status: failures:[{}] buildFailureMessage:[{}] ",
                        bulkResponse.hasFailures(),
                        bulkResponse.buildFailureMessage());
            }

            // One failed item fails the whole call. The GGException thrown here is caught below
            // and replaced by one with a generic message, so item details appear only in the error
            // log.
            if (bulkResponse.hasFailures()) {
                throw new GGException("Bulk execute has failures. " + bulkResponse.buildFailureMessage());
            }

        } catch (Exception e) {
            logger.error("Unable to execute bulk request.", e);
            throw new GGException("Unable to execute bulk request.");
        }

    }

    @Override
    public void prepareBulk() {
        // Executing a batch does not empty it, so the caller calls this afterwards to avoid
        // resending the same actions.
        bulkRequest = client.prepareBulk();
    }

    @Override
    public void close() {
        // After this the client cannot send requests until connect builds a new one.
        client.close();
    }


}
