/*
 * Builds and owns the shared parts the pipeline agent runs on: typed settings, one started async
 * HTTP client, a request context carrying account credentials, the metadata and metric registries,
 * their channels and a metric generation service. The constructor wires these in dependency order.
 * Settings come first because the client and the request context read them, and the component
 * passes itself to the channels and the metadata registry. init() schedules the metadata and
 * metric jobs. reset() closes the client, clears held state and cancels the jobs, so a later
 * init() starts again with a fresh client.
 */
package com.fenvetra.datapipeline.agent.service;

import com.appdynamics.edge.platform.proto.v1.MeasurementValue;
import com.google.common.annotations.VisibleForTesting;
import com.fenvetra.agent.metricgeneration.MetricGenerationService;
import com.fenvetra.agent.metricgeneration.MetricIdentifier;
import com.fenvetra.agent.metricgeneration.common.AgentType;
import com.fenvetra.datapipeline.agent.metadata.communication.channel.DataPipelineMetadataChannel;
import com.fenvetra.datapipeline.agent.metadata.registration.DataPipelineMetadataRegistry;
import com.fenvetra.datapipeline.agent.metric.DataPipelineMeasurementSchemaMapper;
import com.fenvetra.datapipeline.agent.metric.DataPipelineMetricChannel;
import com.fenvetra.datapipeline.agent.metric.DataPipelineMetricSender;
import com.fenvetra.datapipeline.agent.metric.DataPipelineMetricsRegistry;
import com.fenvetra.datapipeline.agent.metric.MetricAggregatorFactory;
import com.fenvetra.datapipeline.agent.registrationinfo.DataPipelinePropertiesInfo;
import com.fenvetra.datapipeline.agent.util.DataPipelineAgentConstants;
import com.fenvetra.datapipeline.agent.util.DataPipelineAgentLogContext;
import com.fenvetra.datapipeline.agent.util.DataPipelineAgentLogId;
import com.fenvetra.datapipeline.auth.registry.AuthTokenRegistry;
import com.fenvetra.edge.services.common.rest.auth.RequestContext;
import com.fenvetra.edge.services.common.rest.auth.RequestPrincipal;
import com.fenvetra.ee.agent.util.log4j.ADLoggerFactory;
import com.fenvetra.ee.agent.util.log4j.IADLogger;
import com.fenvetra.ee.util.spi.IAgentScheduledExecutorService;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.Map;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.nio.client.CloseableHttpAsyncClient;
import org.apache.http.impl.nio.client.HttpAsyncClients;
import org.apache.http.impl.nio.conn.PoolingNHttpClientConnectionManager;
import org.apache.http.impl.nio.reactor.DefaultConnectingIOReactor;
import org.apache.http.impl.nio.reactor.IOReactorConfig;
import org.apache.http.nio.reactor.IOReactorException;

/**
 * Home for utility components used by the DataPipeline Agent::
 * <ol>
 * <li>Http Client</li>
 * <li>Http Request Context</li>
 * <li>Metadata Registry</li>
 * <li>Metadata Channel</li>
 * <li>Metric Registry</li>
 * <li>Metric Channel</li>
 * </ol>
 *
 */
public class DataPipelineServiceComponent {
    private static final IADLogger logger = ADLoggerFactory.getLogger(DataPipelineAgentLogContext.DATA_PIPELINE_SERVICE_COMPONENT +
            DataPipelineServiceComponent.class.getSimpleName());

    /**
     * This is built once from the constructor's map; createClient and createRequestContext both
     * read it, so it must be assigned before either of them runs.
     */
    private final DataPipelinePropertiesInfo dataPipelinePropertiesInfo;

    private final IAgentScheduledExecutorService agentScheduledExecutorService;

    private final DataPipelineMetadataRegistry dataPipelineMetadataRegistry;
    private final DataPipelineMetricsRegistry dataPipelineMetricsRegistry;
    private final DataPipelineMetadataChannel dataPipelineMetadataChannel;
    private final DataPipelineMetricChannel dataPipelineMetricChannel;

    private final RequestContext requestContext;
    /**
     * The field is not final because reset() closes and nulls it and init() replaces it when it is
     * null.
     */
    private CloseableHttpAsyncClient closeableHttpAsyncClient;
    private MetricGenerationService<MetricIdentifier, MeasurementValue> metricGenerationService;

    public DataPipelineServiceComponent(final Map<String, Object> dataPipelinePropertiesMap,
                                        final IAgentScheduledExecutorService agentScheduledExecutorService)
            throws URISyntaxException,
            IOReactorException {
        // A null client is passed so the full constructor builds one from the settings, and the
        // standard initial delay is used for the register task.
        this(dataPipelinePropertiesMap, agentScheduledExecutorService, null,
                DataPipelineAgentConstants.INITIAL_DELAY_IN_SECONDS);
    }

    @VisibleForTesting
    public DataPipelineServiceComponent(final Map<String, Object> dataPipelinePropertiesMap,
                                        final IAgentScheduledExecutorService agentScheduledExecutorService,
                                        final CloseableHttpAsyncClient httpAsyncClient,
                                        final int initialDelayForRegisterTask)
            throws URISyntaxException,
            IOReactorException {
        this.agentScheduledExecutorService = agentScheduledExecutorService;
        this.dataPipelinePropertiesInfo = buildDataPipelinePropertiesInfo(dataPipelinePropertiesMap);
        // A supplied client, such as one from a test, is used as it is; otherwise createClient
        // builds and starts one.
        this.closeableHttpAsyncClient = httpAsyncClient != null ? httpAsyncClient : createClient();
        // This reads the account id, the account name, the access key and the controller details,
        // so missing keys arrive inside the context as -1 or null.
        this.requestContext = createRequestContext();

        DataPipelineMeasurementSchemaMapper dataPipelineMeasurementSchemaMapper = new
                DataPipelineMeasurementSchemaMapper();
        // One aggregator factory is shared by the metrics registry and the generation service, so
        // the purgeAll call in reset() acts on the same factory the registry holds.
        MetricAggregatorFactory metricAggregatorFactory = new MetricAggregatorFactory
                (dataPipelineMeasurementSchemaMapper, 500);
        dataPipelineMetricsRegistry = new DataPipelineMetricsRegistry(dataPipelineMeasurementSchemaMapper,
                metricAggregatorFactory);

        // The metadata and metric channels share the single HTTP client held at this moment.
        // reset() closes that client, and init() creates a new one and hands it to both channels.
        dataPipelineMetadataChannel = new DataPipelineMetadataChannel(this, this.closeableHttpAsyncClient);
        this.dataPipelineMetadataRegistry = new DataPipelineMetadataRegistry(this.dataPipelineMetadataChannel, this,
                initialDelayForRegisterTask);

        dataPipelineMetricChannel = new DataPipelineMetricChannel(this, this
                .closeableHttpAsyncClient);
        // The sender wraps the metric channel, and the generation service receives the sender, the
        // shared aggregator factory and the executor.
        DataPipelineMetricSender dataPipelineMetricSender = new DataPipelineMetricSender(dataPipelineMetricChannel);
        metricGenerationService = new MetricGenerationService(AgentType.APP_AGENT, dataPipelineMetricSender,
                metricAggregatorFactory,
                agentScheduledExecutorService);

        logger.info(DataPipelineAgentLogId.DPA000001.getLogMessage());
    }

    private CloseableHttpAsyncClient createClient() throws IOReactorException {
        // The socket timeout and the connection-request timeout both come from the connection
        // request timeout key, and the connect timeout comes from the connection timeout key; a
        // missing key arrives as -1.
        RequestConfig requestConfig = RequestConfig.custom()
                .setConnectionRequestTimeout(this.dataPipelinePropertiesInfo.getConnectionRequestTimeout())
                .setSocketTimeout(this.dataPipelinePropertiesInfo.getConnectionRequestTimeout())
                .setConnectTimeout(this.dataPipelinePropertiesInfo.getConnectionTimeout()).build();
        // The I/O reactor is given the same connect and socket timeouts, so they also apply at the
        // reactor level.
        DefaultConnectingIOReactor ioreactor = new DefaultConnectingIOReactor(
                IOReactorConfig.custom()
                        .setConnectTimeout(this.dataPipelinePropertiesInfo.getConnectionTimeout())
                        .setSoTimeout(this.dataPipelinePropertiesInfo.getConnectionRequestTimeout()).build()
        );
        // The pool caps connections per route and in total, using the connections-for-host and
        // max-connections keys.
        PoolingNHttpClientConnectionManager mngr = new PoolingNHttpClientConnectionManager(ioreactor);
        mngr.setDefaultMaxPerRoute(this.dataPipelinePropertiesInfo.getConnectionsForHost());
        mngr.setMaxTotal(this.dataPipelinePropertiesInfo.getMaxConnections());
        CloseableHttpAsyncClient httpAsyncClient = HttpAsyncClients.custom().setDefaultRequestConfig(requestConfig)
                .setConnectionManager
                        (mngr).build();

        // The client is started before it is returned, so the channels can send on it at once.
        httpAsyncClient.start();
        return httpAsyncClient;
    }

    private RequestContext createRequestContext() {

        final RequestContext localRequestContext = new RequestContext();

        // The principal carries the account id from the settings, which is -1 if that key is
        // missing.
        final RequestPrincipal requestPrincipal = new RequestPrincipal(dataPipelinePropertiesInfo.getAccountId(),
                "name");
        localRequestContext.setPrincipal(requestPrincipal);
        // The token registry gets the account name, the access key, the controller host and port,
        // and the SSL flag, which reads true when its key is absent.
        AuthTokenRegistry authTokenRegistry = new AuthTokenRegistry(dataPipelinePropertiesInfo.getAccountName(),
                dataPipelinePropertiesInfo.getAccessKey(), dataPipelinePropertiesInfo.getControllerHost(),
                dataPipelinePropertiesInfo.getControllerPort(),
                dataPipelinePropertiesInfo.isSSL());
        localRequestContext.setAuthTokenRegistry(authTokenRegistry);

        return localRequestContext;
    }

    private DataPipelinePropertiesInfo buildDataPipelinePropertiesInfo(Map<String, Object>
                                                                               dataPipelinePropertiesMap) {
        return new DataPipelinePropertiesInfo(dataPipelinePropertiesMap);
    }

    public DataPipelinePropertiesInfo getDataPipelinePropertiesInfo() {
        return dataPipelinePropertiesInfo;
    }

    public IAgentScheduledExecutorService getAgentScheduledExecutorService() {
        return agentScheduledExecutorService;
    }

    public DataPipelineMetadataRegistry getDataPipelineMetadataRegistry() {
        return dataPipelineMetadataRegistry;
    }

    public DataPipelineMetricsRegistry getDataPipelineMetricsRegistry() {
        return dataPipelineMetricsRegistry;
    }

    public RequestContext getRequestContext() {
        return requestContext;
    }

    public DataPipelineMetadataChannel getDataPipelineMetadataChannel() {
        return dataPipelineMetadataChannel;
    }

    public MetricGenerationService getMetricGenerationService() {
        return metricGenerationService;
    }

    /**
     * The client is closed and nulled first, so that init() knows to build a new one. The steps
     * after that empty the registries, the aggregates, the reporter queue and the sender
     * callbacks, then cancel both sets of scheduled jobs.
     */
    public void reset() {
        try {

            if (closeableHttpAsyncClient != null) {
                closeableHttpAsyncClient.close();
                closeableHttpAsyncClient = null;
            }

            dataPipelineMetricsRegistry.resetMonitoredObjects();
            dataPipelineMetadataRegistry.reset();
            metricGenerationService.getMetricAggregatorFactory().purgeAll();
            metricGenerationService.getMetricReporter().clearQueue();
            metricGenerationService.getMetricReporter().clearMetricSenderCallbacks();
            dataPipelineMetadataRegistry.cancelScheduledJobs();
            metricGenerationService.cancelScheduledJobs();
        } catch (IOException io) {
            // Only close() declares IOException here, so if it fails, the client field is not
            // nulled and the remaining steps in the try are skipped.
            logger.error(io, io);
        }
    }

    /**
     * Recreates the client only if reset() cleared it and hands it to both channels, then schedules
     * the metadata jobs (delay 10)
     * and the metric jobs. Calling init twice without a reset schedules the jobs twice.
     */
    public void init() throws IOReactorException, URISyntaxException {
        if (closeableHttpAsyncClient == null) {
            closeableHttpAsyncClient = createClient();
            // Both channels must receive the new client; otherwise they would keep the one that
            // reset() closed.
            dataPipelineMetadataChannel.setHttpAsyncClient(closeableHttpAsyncClient);
            dataPipelineMetricChannel.setHttpAsyncClient(closeableHttpAsyncClient);
        }

        // This uses the same initial delay constant that the one-argument constructor passes for
        // the register task.
        dataPipelineMetadataRegistry.createScheduledJobs(agentScheduledExecutorService,
                DataPipelineAgentConstants.INITIAL_DELAY_IN_SECONDS);

        metricGenerationService.createScheduleJobs(agentScheduledExecutorService);
    }

    /**
     * This lets tests see which client is current, for example that init() built a new one after
     * reset().
     */
    @VisibleForTesting
    CloseableHttpAsyncClient getCloseableHttpAsyncClient() {
        return closeableHttpAsyncClient;
    }

}
