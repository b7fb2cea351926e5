/*
 * Adapts the Diamond configuration client to the governance service contract: each call fetches a
 * config text for a dataId and group and hands it, keyed by uniqueName, to a GovernanceListener.
 * The asynchronous getConfig first delivers the local snapshot and then registers a Diamond
 * listener for later pushes. getConfigSync instead does a blocking fetch with a 5000 ms timeout
 * before registering the same kind of listener. The application model injected through
 * setApplicationModel is made current inside each push callback, so it should be set before pushes
 * arrive.
 */
package com.taobao.hsf.diamond.manager;

import com.taobao.diamond.client.Diamond;
import com.taobao.diamond.manager.ManagerListener;
import com.taobao.diamond.manager.ManagerListenerAdapter;
import com.taobao.hsf.ApplicationModelAware;
import com.taobao.hsf.annotation.Name;
import com.taobao.hsf.governance.GovernanceListener;
import com.taobao.hsf.governance.GovernanceService;
import com.taobao.hsf.logger.LoggerInit;
import com.taobao.hsf.model.ApplicationModel;
import com.taobao.hsf.model.ApplicationModelFactory;
import com.taobao.middleware.logger.Logger;
import com.taobao.middleware.logger.support.LoggerHelper;

import java.io.IOException;
import java.util.List;

@Name("diamond")
public class DiamondGovernanceServiceImpl implements GovernanceService, ApplicationModelAware {
    private static final Logger LOGGER = LoggerInit.LOGGER;
    /**
     * Written by setApplicationModel and read later on the push callback in processRemoteConfig,
     * where it is still null if nothing was injected.
     */
    private ApplicationModel applicationModel;

    /**
     * 获取配置信息，先处理本地快照，再注册监听，通过listener回调返回
     *
     * @param dataId     diamond dataid
     * @param uniqueName 回调时使用的服务信息/客户端配置标识
     * @param group      applicationName
     * @param listener   获取配置后的回调
     * @param errorMsg   日志用，帮助定位用
     */
    public void getConfig(String dataId, String uniqueName, String group,
                          GovernanceListener listener, String errorMsg) {
        // The snapshot comes first so the listener gets a value at once, possibly stale; the
        // listener registered next can call it again with the server's value.
        processLocalConfig(listener, dataId, uniqueName, group, errorMsg);
        processRemoteConfig(listener, dataId, uniqueName, group, errorMsg);
    }

    /**
     * 注销掉对某个服务信息/客户端配置的关注
     *
     * @param dataId Diamond dataid
     * @param group  applicationName
     */
    public void unRegister(String dataId, String group) {
        // Removes every listener Diamond holds for this dataId and group, including any not added
        // by this class; a null list means nothing to remove.
        List<ManagerListener> listenerList = Diamond.getListeners(dataId, group);
        if (listenerList != null) {
            for (ManagerListener listener : listenerList) {
                Diamond.removeListener(dataId, group, listener);
            }
        }
    }

    public String getConfig(String dataId, String uniqueName, String group, long timeoutMs, String errorMsg) {
        String result = null;
        try {
            // On IOException the error is logged and null is returned, so callers must handle
            // null; uniqueName and errorMsg are not used here.
            result = Diamond.getConfig(dataId, group, timeoutMs);
        } catch (IOException e) {
            String message = LoggerHelper.getErrorCodeStr("HSF", "HSF-0088", "HSF",
                    "fail to fetch config from diamond server,dataId:" + dataId);
            LOGGER.error("HSF-0088", message, e);
        }

        return result;
    }

    public void getConfigSync(String dataId, String uniqueName, String group, GovernanceListener listener,
                              String errorMsg) {
        try {
            try {
                // A null or empty result skips the listener, but the push listener is still
                // registered below.
                String diamondConfig = Diamond.getConfig(dataId, group, 5000L);
                if (null != diamondConfig && !diamondConfig.isEmpty()) {
                    listener.process(uniqueName, diamondConfig);
                }
            } catch (Throwable t) {
                String message = LoggerHelper.getErrorCodeStr("HSF", "HSF-0089", "HSF", errorMsg);
                LOGGER.error("HSF-0089", message, t);
            }

            // The outer catch also covers failures while registering the listener.
            processRemoteConfig(listener, dataId, uniqueName, group, errorMsg);
        } catch (Throwable t) {
            String message = LoggerHelper.getErrorCodeStr("HSF", "HSF-0089", "HSF", errorMsg);
            LOGGER.error("HSF-0089", message, t);
        }
    }

    private void processLocalConfig(GovernanceListener listener, String dataId, String uniqueName, String group, String helpInfo) {
        try {

            String localConfigInfo = Diamond.getConfigFromSnapShot(dataId, group);
            // An empty snapshot is treated the same as no snapshot.
            if (null != localConfigInfo && !localConfigInfo.isEmpty()) {
                listener.process(uniqueName, localConfigInfo);
            }

        } catch (Throwable t) {
            String message = LoggerHelper.getErrorCodeStr("HSF", "HSF-0089", "HSF",
                    "Fail to process local config snapshot, " + helpInfo);
            LOGGER.error("HSF-0089", message, t);
        }
    }

    private void processRemoteConfig(final GovernanceListener listener, String dataId, final String uniqueName, String group, final String helpInfo) {
        Diamond.addListener(dataId, group, new ManagerListenerAdapter() {
            public void receiveConfigInfo(String configInfo) {
                try {
                    // Sets the current application before calling the listener so its work runs
                    // against this service's model; listener exceptions are logged here instead of
                    // propagating to the Diamond client.
                    ApplicationModelFactory.setCurrentApplication(applicationModel);
                    listener.process(uniqueName, configInfo);
                } catch (Throwable t) {
                    String message = LoggerHelper.getErrorCodeStr("HSF", "HSF-0089", "HSF",
                            "Fail to process remote config, " + helpInfo);
                    LOGGER.error("HSF-0089", message, t);
                }
            }
        });
    }

    @Override
    public void setApplicationModel(ApplicationModel applicationModel) {
        this.applicationModel = applicationModel;
    }
}
