/*
 * Reads and writes script records of the ide_pluginscript entity. Every query except insert's
 * duplicate check filters on enginetype "1", and new records are written with that value. Static
 * loaders look up records by business app id or by script path (the classname field). They return
 * paths, script text from txt_scriptcontext_tag, primary keys, or whole records, and one variant
 * keeps the app-to-paths map in a page cache as JSON. Instance methods take maps keyed by app id.
 * They insert new records (refusing the batch if any path already exists), update script text and
 * then publish each path's modify time as its version through ScriptVersionManager, or delete
 * records matched by app id and path.
 */
package kd.bos.kingscript.openapi.development.helper;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.Uuid8;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.IPageCache;
import kd.bos.isv.ISVService;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.kingscript.lib.version.ScriptVersionManager;
import kd.sdk.kingscript.log.Logs;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

public class ScriptDBHelper {

    private static final Logger logger = Logs.getLogger();
    /**
     * Entity used by the loaders and by delete; IDE_PLUGINSCRIPT holds the same name and is used
     * when building new records and in insert's duplicate check.
     */
    private static final String ENTITY_NAME = "ide_pluginscript";
    private static final String ROW_KEY_NAME = "RowKey";
    private static final String SCRIPTNUMBER = "scriptnumber";
    private static final String CODE = "kingscripteditap";
    private static final String SCRIPTNAME = "scriptname";
    private static final String DESCRIPTION = "description";
    private static final String IDE_PLUGINSCRIPT = "ide_pluginscript";
    private static final String TXT_SCRIPTNAME = "txt_scriptname";
    private static final String TXT_SCRIPTNUMBER = "txt_scriptnumber";
    private static final String TXT_SCRIPTCONTENT = "txt_scriptcontext";
    /**
     * Every loader reads script text from this _tag field; new records put the text here and write
     * a single space into txt_scriptcontext.
     */
    private static final String TXT_SCRIPTCONTENT_TAG = "txt_scriptcontext_tag";
    private static final String KEY_BIZAPPID = "bizappid";
    private static final String KEY_BIZUNITID = "bizunitid";
    private static final String CLASSNAME = "classname";
    private static final String MODIFYDATE = "modifydate";
    private static final String MODIFIER_ID = "modifier_id";
    private static final String SCRIPTMODULE = "scriptmodule";

    private static final String ENGINETYPE = "enginetype";
    private static final String ID = "id";


    /**
     * Used for createdate and modifydate on new records; formatting then Timestamp.valueOf drops
     * milliseconds, so 12:30:45.678 is stored as 12:30:45.0.
     */
    private static final String DATEFM = "yyyy-MM-dd HH:mm:ss";
    private static DateTimeFormatter inputFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
    private static DateTimeFormatter outputFormatter = DateTimeFormatter.ofPattern("yyyy.MM.dd HH:mm");

    /**
     * 返回数据需要的数据
     */
    public static class SimpleScriptInfo{
        private String bizappid;
        private String scriptPath;
        private String modifytime;

        public void setBizappid(String bizappid) {
            this.bizappid = bizappid;
        }

        public void setScriptPath(String scriptPath) {
            this.scriptPath = scriptPath;
        }

        public void setModifytime(String modifytime) {
            this.modifytime = modifytime;
        }

        public String getBizappid() {
            return bizappid;
        }

        public String getScriptPath() {
            return scriptPath;
        }

        public String getModifytime() {
            return modifytime;
        }
    }

    /**
     * 加载所有的脚本
     * <AppId, ScriptClassPaths>
     *
     * @return <AppId, ScriptClassPaths>
     */
    public static Map<String, List<String>> loadScriptPathByBizAppIdFromCache(IPageCache pageCache) {
        // The cache key is the method name; a non-blank entry is deserialized and returned without
        // a database query, so later script changes are not seen while the entry remains.
        String resultJson = pageCache.get("loadScriptPathByBizAppIdFromCache");
        if (StringUtils.isNotBlank(resultJson)) {
            return (Map<String, List<String>>) SerializationUtils.fromJsonString(resultJson, Map.class);
        } else {
            Map<String, List<String>> result = loadScriptPathByBizAppId();
            // Even an empty result serializes to non-blank JSON, so it is cached as well.
            pageCache.put("loadScriptPathByBizAppIdFromCache", SerializationUtils.toJsonString(result));
            return result;
        }
    }


    public static Map<String, List<String>> loadScriptPathByBizAppId() {
        QFilter enginetypeFilter = new QFilter(ENGINETYPE, "=", "1");

        QFilter[] qFilters = enginetypeFilter.toArray();
        String selectProperties = "id, classname, bizappid, enginetype, modifydate";
        // Loaded directly (not from cache) and sorted by modifydate descending, so each app's path
        // list runs from most to least recently modified.
        DynamicObject[] pluginscripts = BusinessDataServiceHelper.load(ENTITY_NAME, selectProperties, qFilters, MODIFYDATE + " desc");

        Map<String, List<String>> allResult = new HashMap<>();

        // No rows gives an empty map rather than null.
        if (pluginscripts != null && pluginscripts.length > 0) {
            for (DynamicObject data : pluginscripts) {
                String bizappid = data.getString(KEY_BIZAPPID);
                //获取当前appid下所有的脚本，没有就创建
                List<String> result = allResult.computeIfAbsent(bizappid, s -> new ArrayList<>());
                String scriptPath = data.getString(CLASSNAME);
                result.add(scriptPath);
            }
        }
        return allResult;
    }


    //  通过BizAppId加载所有的脚本最新的内容
    public static Map<String, String> loadScriptByBizAppId(String bizappid) {
        QFilter enginetypeFilter = new QFilter(ENGINETYPE, "=", "1");
        QFilter bizappidFilter = new QFilter(KEY_BIZAPPID, "=", bizappid);

        QFilter[] qFilters = enginetypeFilter.and(bizappidFilter).toArray();
        String selectProperties = "id, classname, txt_scriptcontext_tag, bizappid, enginetype";
        // loadFromCache returns rows keyed by primary key; the loop re-keys them by script path.
        Map<Object, DynamicObject> pluginscripts = BusinessDataServiceHelper.loadFromCache(ENTITY_NAME, selectProperties, qFilters);

        Map<String, String> result = new HashMap<>(pluginscripts.size());
        for(DynamicObject data: pluginscripts.values()){
            String scriptPath = data.getString(CLASSNAME);
            String scriptContext = data.getString(TXT_SCRIPTCONTENT_TAG);
            // Two records with the same path only produce a warning; whichever is iterated last
            // overwrites the earlier text.
            if (result.containsKey(scriptPath)) {
                logger.warn("warn kd.bos.kingscript.openapi.development.helper.ScriptDBHelper.loadScriptByBizAppId");
            }
            result.put(scriptPath, scriptContext);
        }
        return result;
    }


    public static Map<String, String> loadScriptByScriptPaths(List<String> scriptPaths) {
        QFilter enginetypeFilter = new QFilter(ENGINETYPE, "=", "1");
        // The path list is matched with an "in" filter; paths with no record are simply absent
        // from the result.
        QFilter classNameFilter = new QFilter(CLASSNAME, "in", scriptPaths);

        QFilter[] qFilters = enginetypeFilter.and(classNameFilter).toArray();
        String selectProperties = "id, classname, txt_scriptcontext_tag, bizappid, enginetype";
        Map<Object, DynamicObject> pluginscripts = BusinessDataServiceHelper.loadFromCache(ENTITY_NAME, selectProperties, qFilters);

        Map<String, String> result = new HashMap<>(pluginscripts.size());
        for(DynamicObject data: pluginscripts.values()){
            String scriptPath = data.getString(CLASSNAME);
            String scriptContext = data.getString(TXT_SCRIPTCONTENT_TAG);
            if (result.containsKey(scriptPath)) {
                logger.warn("warn kd.bos.kingscript.openapi.development.helper.ScriptDBHelper.loadScriptByScriptPaths");
            }
            result.put(scriptPath, scriptContext);
        }
        return result;
    }


    /**
     * Returns whole records keyed by path, restricted to both the app id and the listed paths;
     * update and delete rely on it, so they only touch rows under the given app.
     */
    public static Map<String, DynamicObject> loadSimpleScriptByPaths(String appPkId, List<String> scriptPaths) {
        QFilter enginetypeFilter = new QFilter(ENGINETYPE, "=", "1");
        QFilter bizAppIdFilter = new QFilter(KEY_BIZAPPID, "=", appPkId);
        QFilter classNameFilter = new QFilter(CLASSNAME, "in", scriptPaths);

        QFilter[] qFilters = enginetypeFilter.and(bizAppIdFilter).and(classNameFilter).toArray();
        String selectProperties = "id, classname, txt_scriptcontext_tag, modifydate";
        // The selection includes modifydate because update reads it back after saving to compute
        // versions.
        Map<Object, DynamicObject> pluginscripts = BusinessDataServiceHelper.loadFromCache(ENTITY_NAME, selectProperties, qFilters);

        Map<String, DynamicObject> result = new HashMap<>(pluginscripts.size());
        for(DynamicObject data: pluginscripts.values()){
            String scriptPath = data.getString(CLASSNAME);
            if (result.containsKey(scriptPath)) {
                logger.warn("warn kd.bos.kingscript.openapi.development.helper.ScriptDBHelper.loadSimpleScriptByPaths");
            }
            result.put(scriptPath, data);
        }
        return result;
    }


    public static List<String> loadPrimaryScriptByBizAppId(String appPkId) {
        QFilter enginetypeFilter = new QFilter(ENGINETYPE, "=", "1");
        QFilter bizAppIdFilter = new QFilter(KEY_BIZAPPID, "=", appPkId);

        QFilter[] qFilters = enginetypeFilter.and(bizAppIdFilter).toArray();
        String selectProperties = "id";
        Map<Object, DynamicObject> pluginscripts = BusinessDataServiceHelper.loadFromCache(ENTITY_NAME, selectProperties, qFilters);

        // Primary keys are returned as strings via toString, whatever their stored type.
        return pluginscripts.values().stream()
                .map(DataEntityBase::getPkValue)
                .map(Object::toString).collect(Collectors.toList());    }



    public static List<String> loadPrimaryScriptByPaths(List<String> scriptPaths){
        QFilter enginetypeFilter = new QFilter(ENGINETYPE, "=", "1");
        QFilter classNameFilter = new QFilter(CLASSNAME, "in", scriptPaths);

        QFilter[] qFilters = enginetypeFilter.and(classNameFilter).toArray();
        String selectProperties = "id";
        Map<Object, DynamicObject>  pluginscripts= BusinessDataServiceHelper.loadFromCache(ENTITY_NAME, selectProperties, qFilters);
        return pluginscripts.values().stream()
                .map(DataEntityBase::getPkValue)
                .map(Object::toString).collect(Collectors.toList());
    }


    public static Set<String> loadExistScriptPaths(List<String> scriptPaths){
        QFilter enginetypeFilter = new QFilter(ENGINETYPE, "=", "1");
        QFilter classNameFilter = new QFilter(CLASSNAME, "in", scriptPaths);

        QFilter[] qFilters = enginetypeFilter.and(classNameFilter).toArray();
        String selectProperties = "id, classname";
        Map<Object, DynamicObject>  pluginscripts= BusinessDataServiceHelper.loadFromCache(ENTITY_NAME, selectProperties, qFilters);
        // Returns the subset of the requested paths that already have an enginetype "1" record.
        return pluginscripts.values().stream().map(x -> x.getString(CLASSNAME)).collect(Collectors.toSet());
    }





    /**
     * Builds every new record first, runs one existence check over all their paths, then saves
     * them in a single call, so a single clash stops the whole batch before anything is saved.
     */
    public void insert(Map<String, Map<String, String>> scriptsByAppid) {
        if(MapUtils.isEmpty(scriptsByAppid)){
            return;
        }

        List<DynamicObject> datas = new LinkedList<>();
        for(Map.Entry<String, Map<String, String>> entry: scriptsByAppid.entrySet()){
            // Apps with a null or empty script map contribute no records.
            if(MapUtils.isEmpty(entry.getValue())){
                continue;
            }
            List<DynamicObject> datasByAppid = collectionNewData(entry.getKey(), entry.getValue());
            datas.addAll(datasByAppid);
        }

        // 检测是否已存在相同脚本路径
        List<String> classPaths = datas.stream().map(x -> x.getString(ScriptDBHelper.CLASSNAME)).collect(Collectors.toList());
        QFilter qFilter = new QFilter(ScriptDBHelper.CLASSNAME, "in", classPaths);
        boolean exists = QueryServiceHelper.exists(ScriptDBHelper.IDE_PLUGINSCRIPT, qFilter.toArray());
        if(exists){
            throw new RuntimeException("Data with the same script path already exists in the database. Duplicate entries are not allowed. Please check data compliance.");
        }

        SaveServiceHelper.save(datas.toArray(new DynamicObject[0]));
    }


    /**
     * Millisecond-precision pattern used by update to turn modifydate into a version number.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");


    /**
     * Runs in two passes: first set new text and modify time on existing records and save them in
     * one call, then publish a version for each saved path.
     */
    public void update(Map<String, Map<String, String>> scriptsByAppid){
        if(MapUtils.isEmpty(scriptsByAppid)){
            return;
        }
        List<Map<String, DynamicObject>> datasByPathList = new LinkedList<>();

        List<DynamicObject> datas = new LinkedList<>();

        for(Map.Entry<String, Map<String, String>> entry: scriptsByAppid.entrySet()){
            if(MapUtils.isEmpty(entry.getValue())){
                continue;
            }
            // Only records that exist under this app id are loaded; requested paths with no record
            // are skipped without error.
            Map<String, DynamicObject> datasByPath = loadSimpleScriptByPaths(entry.getKey(), new ArrayList<>(entry.getValue().keySet()));
            datasByPathList.add(datasByPath);
            for (Map.Entry<String, DynamicObject> dataEntry : datasByPath.entrySet()) {
                String scriptPath = dataEntry.getKey();
                DynamicObject data = dataEntry.getValue();

                String scriptContext = entry.getValue().get(scriptPath);
                data.set(TXT_SCRIPTCONTENT_TAG, scriptContext);
                // Each record gets the current time as its modify date; this value is read back
                // below as the version.
                data.set(MODIFYDATE, new Timestamp(System.currentTimeMillis()));
                datas.add(data);
            }
        }

        SaveServiceHelper.update(datas.toArray(new DynamicObject[0]));

        // Versions are published only after the update call has returned, so a failed save
        // publishes none.
        for (Map<String, DynamicObject> datasByPath : datasByPathList) {
            for (Map.Entry<String, DynamicObject> dataEntry : datasByPath.entrySet()) {
                String scriptPath = dataEntry.getKey();
                DynamicObject data = dataEntry.getValue();


                // The date is formatted and re-parsed with the millisecond pattern, giving its
                // epoch milliseconds as the version; a null modify date falls back to the current
                // time.
                Date modifyDate = data.getDate(MODIFYDATE);
                long version = System.currentTimeMillis();
                if(modifyDate != null)
                    try {
                        version = dateFormat.parse(dateFormat.format(modifyDate)).getTime();
                    } catch (ParseException e) {
                        // A parse failure is rethrown unchecked, which stops publishing for the
                        // remaining paths after the save already happened.
                        throw new RuntimeException(e);
                    }
                ScriptVersionManager.setVersion(scriptPath, String.valueOf(version), null);
            }

        }



    }


    /**
     * Collects primary keys per app using the same app-and-path lookup as update, then deletes
     * them all in one call; paths with no record are ignored.
     */
    public void delete(Map<String, List<String>> scriptsByAppid){
        if(MapUtils.isEmpty(scriptsByAppid)){
            return;
        }

        List<Object> pkIds = new LinkedList<>();

        for(Map.Entry<String, List<String>> entry: scriptsByAppid.entrySet()){
            if(CollectionUtils.isEmpty(entry.getValue())){
                continue;
            }
            Map<String, DynamicObject> datasByPath = loadSimpleScriptByPaths(entry.getKey(), entry.getValue());
            for (DynamicObject data : datasByPath.values()) {
                pkIds.add(data.getPkValue());
            }
        }
        DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(ScriptDBHelper.ENTITY_NAME), pkIds.toArray(new Object[0]));
    }



    /**
     * Creates one record per path-to-text entry, all under the same app id.
     */
    private List<DynamicObject> collectionNewData(String appPkId, Map<String, String> scripts) {
        List<DynamicObject> datas = new ArrayList<>(scripts.size());
        for (Map.Entry<String, String> entry : scripts.entrySet()) {
            DynamicObject data = buildNewData(appPkId, entry.getKey(), entry.getValue());
            datas.add(data);
        }
        return datas;
    }

    private DynamicObject buildNewData(String appId, String scriptPath, String scriptContext) {

        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(IDE_PLUGINSCRIPT);
        dynamicObject.set(ENGINETYPE, "1");
        // Each record gets a fresh short UUID as its id.
        dynamicObject.set(ID, Uuid8.generateShortUuid());
        // Name and number are both the file name without extension, taken from the path.
        dynamicObject.set(TXT_SCRIPTNAME,extractScriptName(scriptPath));
        dynamicObject.set(TXT_SCRIPTNUMBER,extractScriptName(scriptPath));
        dynamicObject.set(DESCRIPTION,"");
        dynamicObject.set(CLASSNAME,scriptPath);
        dynamicObject.set(SCRIPTMODULE,extractScriptModule(scriptPath));
        dynamicObject.set("cbox_script_type", "6");
        dynamicObject.set(KEY_BIZUNITID,"");
        dynamicObject.set(KEY_BIZAPPID,appId);
        dynamicObject.set(TXT_SCRIPTCONTENT_TAG, scriptContext);
        dynamicObject.set(TXT_SCRIPTCONTENT," ");
        // The current user id must parse as a long; it is written as both creator and modifier.
        dynamicObject.set("creater", Long.valueOf(RequestContext.get().getUserId()));
        dynamicObject.set("createdate", Timestamp.valueOf(new SimpleDateFormat(DATEFM).format(new Date())));
        dynamicObject.set("modifier", Long.valueOf(RequestContext.get().getUserId()));
        dynamicObject.set(MODIFYDATE, Timestamp.valueOf(new SimpleDateFormat(DATEFM).format(new Date())));
        // A new object normally has no isv value yet, in which case the current ISV's id is filled
        // in.
        String isv = dynamicObject.getString("isv");
        if (StringUtils.isBlank(isv)) {
            isv = ISVService.getISVInfo().getId();
            dynamicObject.set("isv", isv);
        }
        return dynamicObject;
    }


    private static String extractScriptName(String scriptPath) {
        int lastSlashIndex = scriptPath.lastIndexOf('/');
        if (lastSlashIndex == -1) {
            return scriptPath; // 没有斜杠，整个字符串就是脚本名
        }
        String scriptName = scriptPath.substring(lastSlashIndex + 1);
        int dotIndex = scriptName.lastIndexOf('.');
        if (dotIndex > 0) {
            return scriptName.substring(0, dotIndex); // 去掉扩展名
        }
        return scriptName;
    }

    private String extractScriptModule(String scriptPath) {
        int lastSlashIndex = scriptPath.lastIndexOf('/');
        if (lastSlashIndex == -1) {
            return ""; // 没有斜杠，没有模块
        }
        String scriptModule = scriptPath.substring(0, lastSlashIndex);
        if (scriptModule.startsWith("@")) {
            int secondSlashIndex = scriptModule.indexOf('/', 1);
            if (secondSlashIndex != -1) {
                return scriptModule.substring(0, secondSlashIndex);
            }
        }
        return ""; // 如果不符合以 @ 开头的条件，返回空模块
    }





    /**
     * Instance entry point that delegates to the static lookup of already-stored paths.
     */
    public Set<String> collectExistPaths(List<String> scriptPaths) {
        return loadExistScriptPaths(scriptPaths);
    }

}
