/*
 * Keeps a user's A/B test configs, activation conditions, strategy JSON and timing state in maps
 * keyed by template id, and writes the changed map to TeUserPrefs after most writes so that
 * getInfoFromPrefs can restore it in a later session. setABTestConfig is the entry point: it
 * stores the config, derives the server activation data from it and records the duration.
 * isInABTest combines the config status, the hours elapsed since the recorded entry time, the
 * duration and the over flag. getStrategyInfo uses that result to choose between the A/B strategy
 * and the activity strategy, and getStrategyId and getExpInfo build on that choice.
 */
package com.melteno.engage.te.domain;

import android.util.Log;

import com.melteno.engage.te.model.TEABtestConfig;
import com.melteno.engage.te.model.TEStrategyInfo;
import com.melteno.engage.te.util.CommonUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/*
保存用户的Id，AB实验配置信息，用户的活动策略；
方便查询AB测试对象是否已经过期
方便查询用户的活动策略
 */
public class TeInfoData {
    /**
     * Backing store for every persisted map and for the client activation JSON; each key string
     * used with it must match between put and get.
     */
    private final TeUserPrefs userPrefs;
    private String userId;
    private TeActivateData clientActivateData;//触发和确认需要的数据
    private Map<String, TEABtestConfig> abTestConfigList;//与服务器最新通信AB配置信息
    private Map<String, String> abTestStrategyInfo;
    private Map<String, String> activityStrategyInfo;
    private Map<String, Boolean> abTestOver;
    private Map<String, Boolean> abTestActivateState;
    private Map<String, Boolean> abTestActivating;
    /**
     * cleanABTest does not remove entries from this map, so the first entry time survives a
     * cleanup of its template.
     */
    private Map<String, Long> enterTimestamp;//保存ABtest开始时的系统的时间戳，不能被清除，清除后将导致用户处于一个永久的ABtest状态中
    private Map<String, Integer> timeDuration;//unit:hour
    private Map<String, TeActivateData> serverActivateData;
    private final Gson gson = new Gson();

    /**
     * Every map starts as an empty ConcurrentHashMap; getInfoFromPrefs later replaces most of them
     * with the instances that userPrefs.getMap returns.
     */
    public TeInfoData(TeUserPrefs prefs) {
        userPrefs = prefs;
        abTestConfigList = new ConcurrentHashMap<>();
        abTestStrategyInfo = new ConcurrentHashMap<>();
        activityStrategyInfo = new ConcurrentHashMap<>();

        //记录模板对应是否已经过期
        abTestOver = new ConcurrentHashMap<>();
        enterTimestamp = new ConcurrentHashMap<>();
        timeDuration = new ConcurrentHashMap<>();//小时
        serverActivateData = new ConcurrentHashMap<>();
        //记录当前模板是否已经标记为活动激活
        abTestActivateState = new ConcurrentHashMap<>();
        abTestActivating = new ConcurrentHashMap<>();
    }

    /**
     * Reloads all persisted maps and the client activation data; abTestActivating is not loaded,
     * so it starts empty in each session. The abTestActivateState map reuses the Map<String,
     * Boolean> type token built for abTestOver.
     */
    public void getInfoFromPrefs() {
        Type clientTypeABtest = new TypeToken<Map<String, TEABtestConfig>>(){}.getType();
        abTestConfigList = userPrefs.getMap("abTestConfig", clientTypeABtest);
        Type clientTypeActivity = new TypeToken<Map<String, String>>() {
        }.getType();
        activityStrategyInfo = userPrefs.getMap("activityStrategyInfo", clientTypeActivity);
        Type clientTypeStrategy = new TypeToken<Map<String, String>>(){}.getType();
        abTestStrategyInfo = userPrefs.getMap("abTestStrategyInfo", clientTypeStrategy);
        Type clientTypeOver = new TypeToken<Map<String, Boolean>>(){}.getType();
        abTestOver = userPrefs.getMap("abTestOver", clientTypeOver);
        abTestActivateState = userPrefs.getMap("abTestActivateState", clientTypeOver);
        Type clientTypeEnterTimestamp = new TypeToken<Map<String, Long>>(){}.getType();
        enterTimestamp = userPrefs.getMap("enterTimestamp", clientTypeEnterTimestamp);
        Type clientTypeTimeDuration = new TypeToken<Map<String, Integer>>(){}.getType();
        timeDuration = userPrefs.getMap("timeDuration", clientTypeTimeDuration);
        Type clientTypeServerActivateData = new TypeToken<Map<String, TeActivateData>>(){}.getType();
        serverActivateData = userPrefs.getMap("serverActivateData", clientTypeServerActivateData);
        clientActivateDataGetPrefs();
    }

    public void setUserId(String id) {
        userId = id;
        CommonUtils.debugLog("客户端上报的UserId：" + userId);
    }

    public String getUserId() {
        return userId;
    }

    /**
     * Ignored when the config or its template id is null or empty. setServerActivateData and
     * setTimeDuration persist their own maps, so only the config map is written here.
     */
    public void setABTestConfig(TEABtestConfig info) {
        if (info == null) return;
        final String templateId = info.getExperimentTplId();
        if (CommonUtils.isNullOrEmpty(templateId)) return;
        abTestConfigList.put(templateId, info);
        setServerActivateData(templateId, info);
        setTimeDuration(templateId, info.getTimeDuration());
        //需要在退出AB实验时清除数据
        userPrefs.putMap("abTestConfig", abTestConfigList);
    }

    public Map<String, TEABtestConfig> getABTestConfig() {
        return abTestConfigList;
    }

    public TEABtestConfig getABTestConfig(String key) {
        if (CommonUtils.isNullOrEmpty(key)) {
            return null;
        } else {
            return abTestConfigList.get(key);
        }
    }

    public void setClientActivateData(TeActivateData data) {
        // The value is persisted immediately; passing null keeps the previously stored JSON,
        // because the write step skips null.
        clientActivateData = data;
        //set or get函数不一定是连续调用的，使用后要及时持久
        clientActivateDataPutPrefs();
    }

    //根据模板及id获取模板id
    public String getTplId(String id) {
        if (CommonUtils.isNullOrEmpty(id)) return null;
        for (Map.Entry<String, TEABtestConfig> entry : abTestConfigList.entrySet()) {
            String tplId = entry.getKey();
            TEABtestConfig config = entry.getValue();
            if (config != null && id.equals(config.getId())) {
                // 找到匹配的tplId，将其赋值给变量并退出循环
                return tplId;
            }
        }
        return null;
    }

    /**
     * Returns a new empty TeActivateData when nothing is loaded, but that object is not persisted
     * until setClientActivateData is called.
     */
    public TeActivateData getClientActivateData() {
        if (clientActivateData == null) {
            clientActivateData = new TeActivateData();
        }
        return clientActivateData;
    }

    //模板的ID为Key进行保存-> setABTestConfig
    public void setServerActivateData(String tplId, TEABtestConfig info) {
        if (info == null || CommonUtils.isNullOrEmpty(tplId)) return;
        // 获取TEABtestConfig中的activateConditions字段
        Object activateConditions = info.getActivateConditions();
        if (activateConditions == null) return;
        // 将activateConditions转换为TeActivateData对象
        String activateConditionsJson = gson.toJson(activateConditions);
        if (CommonUtils.isNullOrEmpty(activateConditionsJson)) return;
        TeActivateData activateData = gson.fromJson(activateConditionsJson, TeActivateData.class);
        if (activateData != null) {
            activateData.setId(info.getId());
            serverActivateData.put(tplId, activateData);
            userPrefs.putMap("serverActivateData", serverActivateData);
            CommonUtils.debugLog("客户端激活条件：" + activateConditionsJson);
        }
    }

    public Map<String, TeActivateData> getServerActivateData() { return serverActivateData; }
    public TeActivateData getServerActivateData(String tplId) {
        if (CommonUtils.isNullOrEmpty(tplId)) {
            return null;
        } else {
            return serverActivateData.get(tplId);
        }
    }


    /**
     * The strategy is stored as its Gson JSON string under its template id. The map is written to
     * prefs on every call, even when info is rejected and nothing changed.
     */
    public void setActivityStrategyInfo(TEStrategyInfo info) {
        if (info != null && !CommonUtils.isNullOrEmpty(info.getTplId())) {
            //为了方便保存，考虑保存json的形式
            String strategyInfo = gson.toJson(info);
            if (strategyInfo != null) {
                activityStrategyInfo.put(info.getTplId(), strategyInfo);
            }
        }
        userPrefs.putMap("activityStrategyInfo", activityStrategyInfo);
    }

    public String getActivityStrategyInfo(String modelId) {
        if (CommonUtils.isNullOrEmpty(modelId)) {
            return null;
        } else {
            return activityStrategyInfo.get(modelId);
        }
    }

    /**
     * ABTest
     * 设置策略信息
     *
     * @param info 策略信息实体对象
     */
    public void setABTestStrategyInfo(TEStrategyInfo info) {
        if (info != null && !CommonUtils.isNullOrEmpty(info.getTplId())) {
            final String templateId = info.getTplId();
            String strategyInfo = gson.toJson(info);
            if (strategyInfo != null) {
                abTestStrategyInfo.put(templateId, strategyInfo);
            }
        }
        userPrefs.putMap("abTestStrategyInfo", abTestStrategyInfo);
    }

    public String getABTestStrategyInfo(String key) {
        if (CommonUtils.isNullOrEmpty(key)) {
            return null;
        } else {
            return abTestStrategyInfo.get(key);
        }
    }

    public void setAbTestOver(String key) {
        if (CommonUtils.isNullOrEmpty(key)) {
            return;
        }
        abTestOver.put(key, true);
        userPrefs.putMap("abTestOver", abTestOver);
    }

    /**
     * A null or empty key counts as over; a key with no entry counts as not over.
     */
    public boolean getAbTestOver(String key) {
        if (CommonUtils.isNullOrEmpty(key)) {
            return true;
        } else {
            return Boolean.TRUE.equals(abTestOver.get(key));
        }
    }

    //ABTest获取当前的过期状态，以及设置与更新时间戳
    public void setCurrTimestamp(String modelId) {
        //如果不存在时间戳的话，只能保存一次
        if (CommonUtils.isNullOrEmpty(modelId)) return;
        // The first write wins. Later calls keep the original entry time, so the duration is
        // always measured from the first entry. The value is stored in seconds.
        if (enterTimestamp.get(modelId) != null) return;
        final long currentTimestamp = System.currentTimeMillis() / 1000;
        enterTimestamp.put(modelId, currentTimestamp);
        userPrefs.putMap("enterTimestamp", enterTimestamp);
    }

    public long getEnterTimestamp(String modelId) {
        if (CommonUtils.isNullOrEmpty(modelId)) return 0;
        Long time = enterTimestamp.get(modelId);
        return time != null ? time : 0L;
    }

    public void setTimeDuration(String modelId, int times) {
        if (CommonUtils.isNullOrEmpty(modelId)) return;
        timeDuration.put(modelId, times);
        userPrefs.putMap("timeDuration", timeDuration);
        CommonUtils.debugLog("模板ID为 " + modelId + " 的AB实验持续时间（小时）：" + times);
    }

    public long getTimeDuration(String modelId) {
        if (CommonUtils.isNullOrEmpty(modelId)) return 0;
        Integer time = timeDuration.get(modelId);
        // A template with no stored duration yields 0, which makes isOutOfTime true as soon as any
        // entry time is compared.
        return time != null ? time.intValue() : 0L;
    }

    /**
     * Returns true when the template has no config. The entry time is looked up by the config's
     * id, not by the template id.
     */
    public boolean isOutOfTime(String modelId) {
        final TEABtestConfig config = getABTestConfig(modelId);
        if (config == null) return true;
        final long currentTimestamp = System.currentTimeMillis() / 1000;//秒
        // 进入时间戳以配置的id为key保存
        final long lastTimestamp = getEnterTimestamp(config.getId());
        // Example: entered at 1000 s and now 8200 s gives 7200 s, which is 2 hours; with a
        // duration of 2 the test is out of time because the check is >=. At 7199 s the integer
        // division gives 1 hour, so the test is still running. With no stored entry time,
        // lastTimestamp is 0 and the elapsed time counts from the epoch.
        long elapsedTime = currentTimestamp - lastTimestamp;
        elapsedTime /= 3600;
        return (int) elapsedTime  >= getTimeDuration(modelId);
    }

    /**
     * 根据模板配置信息获取用户是否处于 AB 实验状态
     * 配置信息中的实验时间截止、实验状态，用户是否被标记为结束状态
     * @return 返回用户是否处于实验中
     */
    public boolean isInABTest(String modelId) {
        final TEABtestConfig config = getABTestConfig(modelId);
        if (config == null) {
            return false;
        }
        boolean inTest = true;

        // 获取实验状态和实验截止时间
        final int experimentStatus = config.getExperimentStatus();// 0:实验中
        // Any one of these ends the test: the time has run out, the status is anything other than
        // 0, or the template has been marked over.
        if (isOutOfTime(modelId) || experimentStatus != 0 || getAbTestOver(modelId)) {
            inTest = false;
        }
        CommonUtils.debugLog("模板ID为 " + modelId + " 的AB实验状态为：" + inTest);
        // 返回实验状态
        return inTest;
    }

    //ABTest下获取数据上报
    public String getStrategyInfo(String templateId) {
        final String abTestStrategyInfo = getABTestStrategyInfo(templateId);
        // Example: a template still in its test with a non-empty A/B strategy returns that
        // strategy. Once the test is over, or when the A/B strategy is missing or empty, the
        // activity strategy for the same template is returned, and that may be null.
        if (isInABTest(templateId) && abTestStrategyInfo != null && !abTestStrategyInfo.isEmpty()) {
            //if inABTest and strategyInfo Exsits
            return abTestStrategyInfo;
        } else {
            return getActivityStrategyInfo(templateId);
        }
    }

    /**
     * 获取当前模板配置策略Id
     *
     * @return String 返回策略Id
     */
    public String getStrategyId(String templateId) {
        // Returns an empty string rather than null when there is no strategy, when it parses to
        // null or has no strategy id, or when parsing throws.
        final String strategyInfo = getStrategyInfo(templateId);
        if (CommonUtils.isNullOrEmpty(strategyInfo)) return "";
        try {
            TEStrategyInfo info = new Gson().fromJson(strategyInfo, TEStrategyInfo.class);
            if (info != null) {
                String strategyId = info.getStrategyId();
                return strategyId == null ? "" : strategyId;
            }
        } catch (Exception e) {
            Log.e("TEABTest", "Error", e);
        }
        return "";
    }

    /**
     * 获取实验相关信息：
     * `expId`：当前模板配置信息中的实验ID。
     * `treatmentId`：通过 `getStrategyId()` 获取的策略 ID。
     * `isInABTest`：通过 `isInABTest()` 判断是否处于实验中。
     * `abGroupId`：存在实验分组时的分组ID。
     * @return 封装后的实验信息JSON字符串，出错时返回空字符串
     */
    public String getExpInfo(String templateId) {
        // With no config for the template the result is "{}"; an empty string is returned only
        // when building the JSON throws. abGroupId is added only when the config has a group.
        try {
            final JSONObject jsonObject = new JSONObject();
            final TEABtestConfig abTestConfig = getABTestConfig(templateId);
            if (abTestConfig != null) {
               jsonObject.put("expId", abTestConfig.getExpId());
               jsonObject.put("treatmentId", getStrategyId(templateId));
               jsonObject.put("isInABTest", isInABTest(templateId));
               if (abTestConfig.getAbGroup() != null) {
                   jsonObject.put("abGroupId", abTestConfig.getAbGroup().getAbGroupId());
               }
            }
            return jsonObject.toString();
        } catch (Exception e) {
            Log.e("TEABTest", "Error", e);
        }
        return "";
    }


    //清除指定模板的活动策略数据
    public void cleanActivity(String[] ModelId) {
        if (ModelId == null) {
            return;
        }
        for (String id : ModelId) {
            if (!CommonUtils.isNullOrEmpty(id)) {
                activityStrategyInfo.remove(id);
            }
        }
        userPrefs.putMap("activityStrategyInfo", activityStrategyInfo);
    }

    /**
     * Each id is cleared in memory first, then the four affected maps are written to prefs once by
     * setCleanABTest2Prefs.
     */
    public void cleanABTest(String[] ModelId) {
        if (ModelId == null) {
            return;
        }
        for (String id : ModelId) {
            cleanABTest(id);
        }
        setCleanABTest2Prefs();
    }

    //起始点是模板id，模板id可以查询过期状态，enterTimestamp，以及duration，不能单独只清理其中的一部分参数
    public void cleanABTest(String ModelId) {
        if (CommonUtils.isNullOrEmpty(ModelId)) return;
        abTestConfigList.remove(ModelId);
        abTestStrategyInfo.remove(ModelId);
        timeDuration.remove(ModelId);
        serverActivateData.remove(ModelId);
    }


    /**
     * Writes exactly the four maps that cleanABTest(String) modifies.
     */
    public void setCleanABTest2Prefs() {
        userPrefs.putMap("abTestConfig", abTestConfigList);
        userPrefs.putMap("abTestStrategyInfo", abTestStrategyInfo);
        userPrefs.putMap("timeDuration", timeDuration);
        userPrefs.putMap("serverActivateData", serverActivateData);
    }

    /**
     * Marks the template as activated and persists the flag, so getAbTestActivateState stays true
     * across sessions.
     */
    public void setActivateFinish(String ModelId) {
        if (CommonUtils.isNullOrEmpty(ModelId)) return;
        abTestActivateState.put(ModelId, true);
        userPrefs.putMap("abTestActivateState", abTestActivateState);
    }

    public boolean getAbTestActivateState(String ModelId) {
        if (CommonUtils.isNullOrEmpty(ModelId)) return false;
        return Boolean.TRUE.equals(abTestActivateState.get(ModelId));
    }

    /**
     * This flag is kept only in memory, so an in-progress activation mark is lost on restart.
     */
    public void setActivating(String id, boolean data) {
        if (CommonUtils.isNullOrEmpty(id)) return;
        abTestActivating.put(id, data);
    }

    public boolean getActivating(String id) {
        if (CommonUtils.isNullOrEmpty(id)) return false;
        return Boolean.TRUE.equals(abTestActivating.get(id));
    }

    private void clientActivateDataPutPrefs() {
        String json = clientActivateData != null ? gson.toJson(clientActivateData) : null;
        if (json != null) {
            userPrefs.putString("clientActivateData", json);
        }
    }

    /**
     * A missing or empty stored string leaves the field unchanged. A parse failure resets it to
     * null, so getClientActivateData then returns a fresh empty object.
     */
    private void clientActivateDataGetPrefs() {
        String json = userPrefs.getString("clientActivateData", null);
        if (json == null || json.isEmpty()) return;
        try {
            clientActivateData = gson.fromJson(json, TeActivateData.class);
        } catch (Exception e) {
            Log.e("TEABTest", "Error", e);
            clientActivateData = null;
        }
    }
}
