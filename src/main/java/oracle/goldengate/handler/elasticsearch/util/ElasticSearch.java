/*
 * Holds the settings a version-specific client reads when it connects and writes: a
 * client-settings file path, a list of host and port pairs, and an upsert flag. As the tests and
 * example use it, callers set all three, call connect, enqueue inserts, updates and deletes, send
 * them with executeBulkRequest, call prepareBulk before the next batch, and call close at the end.
 */
package oracle.goldengate.handler.elasticsearch.util;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Client of an ElasticSearch cluster, implemented for each version.
 */
public abstract class ElasticSearch {

    protected String clientSettingsFile;

    protected List<Pair<String, Integer>> serverAddressList;

    /**
     * When false, the tests show that updating a document that does not exist makes
     * executeBulkRequest throw; when true, the update creates it.
     */
    protected boolean isUpsert;

    public void setClientSettingsFile(String clientSettingsFile) {
        this.clientSettingsFile = clientSettingsFile;
    }

    public void setServerAddressList(List<Pair<String, Integer>> serverAddressList) {
        this.serverAddressList = serverAddressList;
    }

    public void setUpsert(boolean isUpsert) {
        this.isUpsert = isUpsert;
    }

    public abstract void connect();

    public abstract void enqueueDelete(String index, String type, String key, String routeVal);

    public abstract void enqueueInsert(String index, String type, String key, Map<String, Object> source, String routeVal);

    public abstract void enqueueUpdate(String index, String type, String key, Map<String, Object> source, String routeVal);

    public abstract void executeBulkRequest();

    public abstract void prepareBulk();

    public abstract void close();
}
