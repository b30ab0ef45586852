/*
 * Runs the client from the command line. The first argument is the settings file, the second is
 * the upsert flag, and the rest are host:port addresses. Each line on standard input is queued as
 * an insert, update or delete, and a commit line sends the batch.
 */
package oracle.goldengate.handler.elasticsearch2x;

import java.util.Arrays;
import java.util.Map;
import java.util.Scanner;
import java.util.stream.Collectors;

import oracle.goldengate.handler.elasticsearch.util.ElasticSearch;

import org.apache.commons.lang3.tuple.Pair;
import org.elasticsearch.common.bytes.BytesArray;
import org.elasticsearch.common.xcontent.XContentHelper;

/**
 * Does GoldenGate's part: configures the client and hands it the operations on standard input.
 */
public class Example {

    public static void main(String[] args) {
        ElasticSearch elasticSearch = new ElasticSearch2DOTX();
        elasticSearch.setClientSettingsFile(args[0]);
        elasticSearch.setUpsert(Boolean.parseBoolean(args[1]));
        // For example, "localhost:9300" splits at the colon into the pair ("localhost", 9300).
        elasticSearch.setServerAddressList(Arrays.stream(args, 2, args.length).map(address -> address.split(":"))
                .map(hostPort -> Pair.of(hostPort[0], Integer.valueOf(hostPort[1]))).collect(Collectors.toList()));
        elasticSearch.connect();
        Scanner scanner = new Scanner(System.in);
        while (scanner.hasNextLine()) {
            // A line reads: operation, index, type, key, then an optional routing value and an
            // optional JSON source. The limit of 6 keeps any spaces inside the JSON within op[5].
            String[] op = scanner.nextLine().split(" ", 6);
            // A "-" or a missing fifth token means no routing, so "update orders order 1 -
            // {\"qty\":3}" gives a null routing value and the source {qty=3}.
            String routeVal = op.length > 4 && !op[4].equals("-") ? op[4] : null;
            Map<String, Object> source = op.length > 5 ? XContentHelper.convertToMap(new BytesArray(op[5]), false).v2() : null;
            switch (op[0]) {
                case "insert":
                    elasticSearch.enqueueInsert(op[1], op[2], op[3], source, routeVal);
                    break;
                case "update":
                    elasticSearch.enqueueUpdate(op[1], op[2], op[3], source, routeVal);
                    break;
                case "delete":
                    elasticSearch.enqueueDelete(op[1], op[2], op[3], routeVal);
                    break;
                case "commit":
                    elasticSearch.executeBulkRequest();
                    // The batch that was just sent is replaced before the next operations arrive;
                    // lines with an unknown operation match no case and are skipped.
                    elasticSearch.prepareBulk();
            }
        }
        elasticSearch.close();
    }
}
