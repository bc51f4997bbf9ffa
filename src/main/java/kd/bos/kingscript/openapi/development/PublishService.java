/*
 * Provides two OpenAPI endpoints that package script metadata for download. publishXML finds
 * script ids either by application or by script path and fetches their deploy files. It gives each
 * file a name not already used, writes the files into a datamodel/metadata/<app> folder under the
 * user home directory, zips that folder into the temp file cache and returns the encrypted URL.
 * publishDynpluginXML loads dynamic plugins by number, exports them and then their bindings
 * through CustomMetaDeploy, and returns the encrypted URLs of up to two export files. Before
 * writing, the directory helpers reject any name that would resolve outside its target folder.
 */
package kd.bos.kingscript.openapi.development;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.dts.lock.Lock;
import kd.bos.dts.lock.LockFactory;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.kingscript.openapi.development.helper.ScriptDBHelper;
import kd.bos.kingscript.openapi.development.util.ZipDirectory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.deploy.CustomMetaDeploy;
import kd.bos.metadata.deploy.DeployFile;
import kd.bos.metadata.devportal.AppReader;
import kd.bos.metadata.dynplugin.DynamicPluginBindDesignMeta;
import kd.bos.metadata.dynplugin.DynamicPluginBindDesignMeta_Lang;
import kd.bos.metadata.dynplugin.DynamicPluginDesignMeta;
import kd.bos.metadata.dynplugin.DynamicPluginDesignMeta_Lang;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.session.EncreptSessionUtils;
import kd.sdk.kingscript.log.Logs;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;

/**
 * 发布源码元数据
 */
@ApiController(value = "kingscript-publish", desc = "kingscript脚本-发布")
public class PublishService {
    private static final Logger logger = Logs.getLogger();

    @ApiPostMapping("kingscript/dev/publish/xml")
    public CustomApiResult<String> publishXML(
        @ApiParam(value = "类型:0-按应用 1-按脚本", required = true)
        int type,
        @ApiParam(value = "应用标识")
        String appId,
        @ApiParam(value = "脚本路径")
        List<String> scripts)
        throws IOException {

        // A type other than 0 or 1 leaves this list empty, so the call ends in the "No scripts
        // found" failure below.
        List<String> scriptIds = new ArrayList<>();
        if (type == 0) {
            // appId is an application number here and is converted to the application's key before
            // the lookup.
            scriptIds = ScriptDBHelper.loadPrimaryScriptByBizAppId(convertPkIdByApp(appId));
        }

        if (type == 1) {
            scriptIds = ScriptDBHelper.loadPrimaryScriptByPaths(scripts);
        }

        if (CollectionUtils.isEmpty(scriptIds)) {
            return CustomApiResult.fail("-1", "No scripts found !");
        }

        List<DeployFile> deployFileList =
            MetadataDao.getScriptDeployFile(scriptIds.toArray(new String[0]));

        // Keys are file names inside the app folder and values are XML content. Two deploy files
        // can share a name, so each key is made unique before it is put.
        Map<String, String> filePathXmls = new HashMap<>();
        deployFileList.forEach(deployFile -> {
            String fileName = deployFile.getFileName();
            String uniqueFileName = getUniqueFileName(filePathXmls, fileName);
            filePathXmls.put(uniqueFileName, deployFile.getFileContent());
        });

        // The raw appId, not the converted key, becomes the folder name. A blank value becomes
        // "kingscript" inside createZipAndUpload.
        String zipUrl = createZipAndUpload(filePathXmls, appId);
        if (StringUtils.isBlank(zipUrl)) {
            return CustomApiResult.fail("-1", "Failed to create the zip, please try again later.");
        }
        // An empty zipUrl has already returned a failure, so only a real URL reaches the
        // encryption.
        zipUrl = EncreptSessionUtils.encryptSession(zipUrl);
        return CustomApiResult.success(zipUrl);
    }

    // 返回文件名
    private String getUniqueFileName(Map<String, String> filePathXmls, String originFileName) {
        // The counter keeps rising across tries, and each try builds on the previous result. With
        // a.xml taken the result is a(1).xml. With a(1).xml also taken, the next try is
        // a(1)(2).xml.
        int index = 1;
        String fileName = originFileName;
        while (filePathXmls.containsKey(fileName)) {
            // The split is at the last dot, so the counter goes in front of the extension.
            int dotIndex = fileName.lastIndexOf('.');
            String name = fileName.substring(0, dotIndex);
            String extension = fileName.substring(dotIndex);
            fileName = name + "(" + index + ")" + extension;
            index++;
        }
        return fileName;
    }

    @ApiPostMapping("kingscript/dev/publish/dynplugxml")
    public CustomApiResult<List<String>> publishDynpluginXML(@ApiParam("脚本路径") List<String> scripts) {
        // The list holds at most the plugin export URL and the binding export URL.
        List<String> fileUrls = new ArrayList<>(2);
        // Plugins are matched by their number against the given script paths, and only the number
        // field is loaded.
        DynamicObject[] dynamicPlugins = BusinessDataServiceHelper.load("bos_dynplugin", "number",
            new QFilter("number", "in", scripts).toArray());
        // With no matching plugin, the list stays empty and success is returned with no URLs.
        if (dynamicPlugins != null && dynamicPlugins.length > 0) {
            List<String> dynamicPluginIds =
                Arrays.stream(dynamicPlugins).map(x -> x.getPkValue().toString()).collect(Collectors.toList());
            CustomMetaDeploy dynamicPluginMetaDeploy = createDynPluginFileUtil();
            Map<String, Object> dynamicPluginExportResult = new HashMap<>(4);
            // exportUrlFile receives the ids as an array, and it may fill the result map, which
            // this method never reads.
            String dynamicPluginFileUrl =
                dynamicPluginMetaDeploy.exportUrlFile(dynamicPluginIds.toArray(new String[0]), dynamicPluginExportResult);
            fileUrls.add(dynamicPluginFileUrl);

            // Bindings refer to plugins by numeric id, so the string keys are parsed back to Long
            // for the filter.
            DynamicObject[] dynamicPluginBinds = BusinessDataServiceHelper.load("bos_dynpluginbind", "objecttype",
                new QFilter("dynplugin", "in", dynamicPluginIds.stream().map(Long::parseLong).collect(Collectors.toList())).toArray());

            if (dynamicPluginBinds != null && dynamicPluginBinds.length > 0) {
                List<String> dynamicPluginBindIds = Arrays.stream(dynamicPluginBinds).map(x -> x.getPkValue().toString()).collect(Collectors.toList());

                CustomMetaDeploy dynamicPluginBindMetaDeploy = createDynPluginBindFileUtil();
                Map<String, Object> dynamicPluginBindExportResult = new HashMap<>(4);
                String dynamicPluginBindFileUrl =
                    dynamicPluginBindMetaDeploy.exportUrlFile(dynamicPluginBindIds.toArray(new String[0]), dynamicPluginBindExportResult);
                fileUrls.add(dynamicPluginBindFileUrl);
            }
        }
        fileUrls = fileUrls.stream().map(EncreptSessionUtils::encryptSession).collect(Collectors.toList());
        return CustomApiResult.success(fileUrls);
    }

    /**
     * Pairs the plugin design type with its language type under the key "dynplug". The binding
     * variant below differs only in its types and its key.
     */
    protected CustomMetaDeploy createDynPluginFileUtil() {
        IDataEntityType designMetaType = OrmUtils.getDataEntityType(DynamicPluginDesignMeta.class);
        IDataEntityType designMetaTypeLang = OrmUtils.getDataEntityType(DynamicPluginDesignMeta_Lang.class);
        return new CustomMetaDeploy(designMetaType, designMetaTypeLang, "dynplug");
    }

    protected CustomMetaDeploy createDynPluginBindFileUtil() {
        IDataEntityType designMetaType = OrmUtils.getDataEntityType(DynamicPluginBindDesignMeta.class);
        IDataEntityType designMetaTypeLang = OrmUtils.getDataEntityType(DynamicPluginBindDesignMeta_Lang.class);
        return new CustomMetaDeploy(designMetaType, designMetaTypeLang, "dynplugbind");
    }

    private String convertPkIdByApp(String appId) {
        return AppReader.getAppIdByNumber(appId);
    }

    /**
     * Every call uses the same folder under user.home, so a single named lock serializes the work.
     * When lock() returns false, "" is returned and nothing is written. The finally block deletes
     * the folder and the zip on every path, then releases the lock.
     */
    private String createZipAndUpload(Map<String, String> xmls, String appNumber) throws IOException {
        String zipUrl = "";
        File dataModelFolder = null;
        File zipFile = null;
        // The lock name is fixed, so callers on any node that share the lock service wait for the
        // same lock.
        Lock lock = LockFactory.create("kingscript-publishsql-uploadzip");
        try {
            boolean isLock = lock.lock();
            if (!isLock) {
                return zipUrl;
            }

            // The root folder is assigned first so that the finally block can remove it even if a
            // later step throws.
            dataModelFolder = createSaveDir("datamodel");

            if (StringUtils.isBlank(appNumber)) {
                // The default keeps the app folder path from ending in an empty segment.
                appNumber = "kingscript";
            }

            File metadataFolder = new File(dataModelFolder, "metadata");
            // appNumber becomes a path segment. Values such as "../x" resolve outside metadata and
            // are rejected. "." resolves to metadata itself, which also fails the check.
            if (!isInsideDir(metadataFolder, new File(metadataFolder, appNumber))) {
                throw new KDBizException(new ErrorCode("", "Invalid app number: " + appNumber));
            }

            // createSaveDir builds the nested path in one mkdirs call.
            File appFolder =
                createSaveDir("datamodel" + File.separator + "metadata" + File.separator + appNumber);

            for (Map.Entry<String, String> entry : xmls.entrySet()) {
                String scriptPath = entry.getKey();
                String scriptContent = entry.getValue();
                // flushToLocal resolves each key under appFolder and repeats the containment check
                // for the file name.
                flushToLocal(scriptPath,
                    new ByteArrayInputStream(scriptContent.getBytes(StandardCharsets.UTF_8)), appFolder);
            }

            // The whole datamodel folder is zipped, so the archive keeps the metadata/<app>
            // structure.
            zipFile = ZipDirectory.gen(dataModelFolder, "datamodel.zip");
            try (InputStream zipStream = new FileInputStream(zipFile)) {
                DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
                LocalDateTime now = LocalDateTime.now();
                // A timestamp to the second makes the cached name differ between calls that are
                // not in the same second.
                String fileName = "datamodel_" + now.format(formatter) + ".zip";

                zipUrl = CacheFactory.getCommonCacheFactory().getTempFileCache()
                    .saveAsUrl(fileName, zipStream, 5000);
            } catch (FileNotFoundException e) {
                logger.error("PublishService.createZipAndUpload-" + zipFile, e);
                e.printStackTrace();
            }
        } finally {
            if (dataModelFolder != null) {
                FileUtils.deleteDirectory(dataModelFolder);
            }

            if (zipFile != null && zipFile.exists()) {
                zipFile.delete();
            }
            lock.close();
        }
        return zipUrl;
    }

    /**
     * 创建临时目录
     */
    private static File createSaveDir(String dirName) {
        // Each caller uses this same root, so without the lock, concurrent calls would mix their
        // files and delete each other's.
        String property = System.getProperty("user.home");
        String dirPath = kd.bos.util.FileUtils.cleanString(property + File.separator + dirName);
        File saveDir = new File(dirPath);
        boolean mkdirsSuccess = true;
        if (!saveDir.exists()) {
            mkdirsSuccess = saveDir.mkdirs();
        }

        // An existing directory counts as success. The error is raised only when mkdirs could not
        // create the path.
        if (!mkdirsSuccess) {
            throw new KDBizException(new ErrorCode("",
                "Failed to create server temporary folder. Please check the server path permissions: " + dirPath));
        }

        return saveDir;
    }

    /**
     * 写入到本地
     */
    private static String flushToLocal(String fileName, InputStream in, File saveDir) {
        // fileName may contain separators or "..", so the check below runs on the resolved file.
        File file = new File(saveDir, fileName);
        try {
            if (!isInsideDir(saveDir, file)) {
                throw new KDBizException(new ErrorCode("", "Invalid file name: " + fileName));
            }
        } catch (IOException e) {
            throw new KDException(e,
                new ErrorCode("-1", "Exception occurred while writing XML to the metadata folder"));
        }
        // FileOutputStream replaces any existing file with this name.
        try (OutputStream fos = new FileOutputStream(file)) {
            BufferedInputStream fis = new BufferedInputStream(in);
            byte[] buffer = new byte[8192];
            int len;
            while ((len = fis.read(buffer)) != -1) {
                fos.write(buffer, 0, len);
            }
            return file.getAbsolutePath();
        } catch (IOException e) {
            throw new KDException(e,
                new ErrorCode("-1", "Exception occurred while writing XML to the metadata folder"));
        } catch (Exception e) {
            logger.error("PublishService.flushToLocal-" + fileName, e);
            throw e;
        }
    }

    /**
     * 判断目标路径是否位于指定目录内
     */
    private static boolean isInsideDir(File baseDir, File target) throws IOException {
        // Canonical paths resolve "." and ".." before the comparison. The trailing separator stops
        // a sibling such as metadata2 from matching metadata, and it also makes the base folder
        // itself fail the check.
        String basePath = baseDir.getCanonicalPath() + File.separator;
        return target.getCanonicalPath().startsWith(basePath);
    }
}
