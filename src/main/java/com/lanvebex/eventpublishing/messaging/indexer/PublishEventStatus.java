package com.lanvebex.eventpublishing.messaging.indexer;

import com.lanvebex.eventpublishing.messaging.common.EVPMessageResource;
import com.exalead.searchapi.client.CloudViewV6R2012XRelevanceQueryBuilder;
import com.exalead.searchapi.xmlv10.client.Hit;
import com.exalead.searchapi.xmlv10.client.SearchAPIVersion;
import com.exalead.searchapi.xmlv10.client.SearchAnswer;
import com.exalead.searchapi.xmlv10.client.SearchClient;
import com.exalead.searchapi.xmlv10.client.SearchClientException;
import com.exalead.searchapi.xmlv10.client.SearchClientFactory;
import com.exalead.searchapi.xmlv10.client.SearchQuery;
import com.exalead.searchapi.xmlv10.client.ServerInfos;
import com.matrixone.search.index.config.Config;
import com.matrixone.search.index.config.Connection;

import java.net.MalformedURLException;
import java.util.List;
import java.util.Properties;

import matrix.db.Context;
import matrix.util.MatrixException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <b>Description:</b><br>
 *     Queries the 3DSpace indexer cluster and publishes
 *                     the minimal indexingdate over available records.
 */
public class PublishEventStatus {
    
    private static final String LANG = "en"; 
    private static final String QUERY_FOR_INTERNALDATE = "availability:internalDate AND mxobjecttype:\"eno:internal\" AND bovault:\"allvaultsacl\" AND tenant:\"__global__\"";

    private static final Logger logger = LoggerFactory.getLogger(PublishEventStatus.class);
    private static final String SEARCHLOGIC_VALIDATE = "sxisl";
    private static final String ASSOCIATED_TARGET_BASE = "sxist";
    private static final String CV_QUERY_FIELD_TARGET = "target";
    private static final String SYNTHESIS = "synthesis";
    private static final String USE_LOGIC_HIT_METAS = "use_logic_hit_metas";

    /**
     * Builds the index base urls from the configured connections and runs {@link #main(String[])}.
     * @param context
     * @param args
     * @throws Throwable 
     * @throws MalformedURLException 
     */
    public static void mxMain(Context context, String[] args) throws MalformedURLException, Throwable
    {
        Config config = Config.getInstance(context);
        java.util.Collection<Connection> conns = config.getConnections();
        // Each configured connection becomes one base url with its scheme. Array order sets the
        // index i that picks the sxist target in main.
        main(conns.stream().map(conn -> conn.isHttps() ? "https://" + conn.getBaseUrl() : "http://" + conn.getBaseUrl()).toArray(String[]::new));
    }
    /**
     * The main method. To be invoked by the java command line when running the program.
     * <b>You must provide the host of the 3DSpace indexer cluster as parameter.</b>
     * 
     * @param args
     * @throws MalformedURLException 
     * @throws Throwable 
     */
    public static void main(String[] args) throws MalformedURLException, Throwable {
        
        // One query object is reused for every host. Each loop pass resets its fields, and the
        // target is overwritten per host.
        SearchQuery query  = new SearchQuery();
        query.setLanguage(LANG);

        if (args == null || (args.length != 1 && args.length != 2)) {
            System.out.println(" Please enter 3DSpaceIndex base url(s):  I.E http://primary:19000 http://secondary:19000");
        }
        // Sentinel value. If it is still MAX_VALUE after all hosts, no hit supplied a date, and
        // the run fails below.
        Long resultIndexDate = Long.MAX_VALUE;
      
        for(int i = 0; i < args.length; i++) {
            //build query to check
            logger.info("ProbeIndexingChecker query on host{} : {}",args[i],QUERY_FOR_INTERNALDATE);
            query.setQuery(QUERY_FOR_INTERNALDATE);
            // Only the first 1000 hits per host are read, so the minimum is taken over those.
            query.setResultsSetLength(1000);
            query.setResultsSetStart(0);
            query.setParameter(SYNTHESIS, "enabled");
            query.setParameter(USE_LOGIC_HIT_METAS, "mxindexingdate");
        //filter on matched index
            query.setSearchLogic(SEARCHLOGIC_VALIDATE);
            // The target is the base name plus the url's position: the second url queries sxist1.
            query.setParameter(CV_QUERY_FIELD_TARGET, ASSOCIATED_TARGET_BASE + i);
   
        //No date sorting : we will take the minimal date found, regardless it's the first, last or whatever
        CloudViewV6R2012XRelevanceQueryBuilder relQueryBuilder = new CloudViewV6R2012XRelevanceQueryBuilder(query);
        relQueryBuilder.addSortBy("text_relevance", false);
            
        SearchClient client = null;
        String baseUrl = args[i];
        String indexTestUrl = args[i];
        //Getting a search client
        if(!baseUrl.endsWith("10")) {
            //We are given the cluster address instead of search-api endpoint, trying to construct the search-api endpoint
            int indexingPort = Integer.valueOf(baseUrl.substring(baseUrl.lastIndexOf(':') + 1)) + 10;
            indexTestUrl = baseUrl.substring(0,baseUrl.lastIndexOf(':')+1)+indexingPort;
        }
        ServerInfos server = new ServerInfos(indexTestUrl+  "/search-api/search");

        // These class lookups throw when commons-io or commons-httpclient is absent. The fallback
        // then builds the client on the JDK URLConnection transport.
        try{
            //Try to create search client with dependencies
            Class.forName( "org.apache.commons.io.IOUtils");
            Class.forName( "org.apache.commons.httpclient.HttpClient");
            client = SearchClientFactory.createSearchClient(new ServerInfos[]{server}, SearchAPIVersion.V6R2012X,null);

        }catch(Throwable t){

            try{
                Properties searchProperties = new Properties();
                // Use Java URLConnection instead of Apache commons httpclient
                searchProperties.put("http.use_commons-httpclient_if_available", "false");
                client = SearchClientFactory.createSearchClient(new ServerInfos[]{server}, SearchAPIVersion.V6R2012X,searchProperties);
            }catch(Throwable e){
                // Only reached when both client setups fail. The url in the message is the derived
                // +10 endpoint.
                throw new Throwable("Please check the host:basePort(default basePort is 19000). Search occurs on basePort+10. Error on Url: "+indexTestUrl,e);

            }
        }
           
        SearchAnswer searchResult = getResults(query, client);
        if (searchResult != null) {
            List<Hit> hits = searchResult.getHits();
            for (Hit hit : hits) {
                // Every hit must carry a numeric mxindexingdate meta. Otherwise the exception
                // aborts the whole run, for all hosts.
                Long readIndexingDate = Long.valueOf(hit.getMeta("mxindexingdate").getStringValue());
                // Keeps the smallest date across all hosts combined, not per host.
                if (resultIndexDate.compareTo(readIndexingDate) >= 0) {
                    resultIndexDate = readIndexingDate;
                }
            }
        }
     }
                
     if (resultIndexDate.equals(Long.MAX_VALUE)) {
          throw new MatrixException("Failed to get indexing timestamp");
     }

     logger.info("ProbeEventStatus indexingdates: was indexed at {} ", resultIndexDate);
           
           
     //Publish the DateIndexing to message topic
     String publishMsg = "{\"indexCompleted\" : [ ";

     // Built by concatenation. A date of 123 yields {"indexCompleted" : [
     // {"IndexingDate":"123","IndexSource":"EV6MTNDB"}]}, with the date as a quoted string.
     publishMsg = publishMsg + "{";

     publishMsg =publishMsg + "\"IndexingDate\":\"";
          
     publishMsg=publishMsg + resultIndexDate;
     
     publishMsg = publishMsg +  "\",";
     
     publishMsg =publishMsg + "\"IndexSource\":\"";
           
     publishMsg = publishMsg + "EV6MTNDB";
     
     publishMsg = publishMsg + "\"}";
     
     
     //Add square brace to complete message format
     publishMsg = publishMsg + "]}";
     
     //Now we need to send the message on the message bus
     System.out.println("line: " + publishMsg);
     EVPMessageResource.sendIndexerEvents(publishMsg);
   }

    /**
     * Any failure, search-client or otherwise, is rethrown as a plain Exception carrying the query
     * text. The message tells the two cases apart.
     */
    private static SearchAnswer getResults(SearchQuery query, SearchClient client) throws Throwable {
        SearchAnswer searchResult = null;
        try {
            searchResult = client.getResults(query);
        } catch (SearchClientException e) {
            throw new Exception("Search Failed. Error on query: " +query.getQuery(), e);
        }
        catch (Throwable t) {
            throw new Exception("Search failed on all servers. Error on query: " +query.getQuery(), t);
        }
        return searchResult;
    }
}
