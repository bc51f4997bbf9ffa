/*
 * Static helpers for the app download flow, with no shared state. Two of them query the
 * "bos_devportal_bizapp" entity through BusinessDataServiceHelper, one turning app ids into
 * numbers and the other mapping numbers back to ids. buildIdEntityIndex keys a list of
 * AppAndFileData by id, and getFilePathByAppId reads that map, so the index must be built first.
 * The rest trim path and id strings or pick a display colour for a CompareResult.
 */
package kd.bos.kingscript.vscode.download;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DownloadUtil {
    /**
     * Records whose number is null are skipped, so the result can be shorter than appIds, and its
     * order follows the loaded records rather than the input.
     */
    public static List<String> getAppNumberById(List<String> appIds) {
        List<String> appNumbers = new ArrayList<>();
        QFilter qFilter = new QFilter("id", "in", appIds);
        DynamicObject[] apps = BusinessDataServiceHelper.load("bos_devportal_bizapp", "number", new QFilter[]{qFilter});
        for(int i = 0; i < apps.length; ++i) {
            DynamicObject app = apps[i];
            if (app.getString("number") != null) {
                appNumbers.add(app.getString("number"));
            }
        }

        return appNumbers;
    }

    public static String getColorByCompareRes(CompareResult compareResult) {
        // Grey is the fallback for any result the switch does not name, and UNMODIFIED sets the
        // same value; a null argument throws NullPointerException at the switch.
        String color = "#999999";
        switch (compareResult) {
            case ADD:
                color = "#1BA854";
                break;
            case MODIFIED:
                color = "#FF991C";
                break;
            case UNMODIFIED:
                color = "#999999";
        }

        return color;
    }

    public static String extractFileName(String filePath) {
        int index = filePath.lastIndexOf("/");
        // Only '/' counts as a separator: "scripts/a/b.ks" gives "b.ks", and a path with no slash
        // comes back whole.
        return index != -1 ? filePath.substring(index + 1) : filePath;
    }

    public static List<String> getFilePathByAppId(String appId, Map<String, AppAndFileData> idEntityIndex) {
        // An appId missing from the index gives null here, so the next line throws
        // NullPointerException.
        AppAndFileData appAndFileData = idEntityIndex.get(appId);
        List<FileInfo> files = appAndFileData.getFiles();
        List<String> filePaths = new ArrayList<>(files.size());
        Iterator<FileInfo> fileIterator = files.iterator();

        while(fileIterator.hasNext()) {
            FileInfo file = fileIterator.next();
            String filePath = file.getFilePath();
            filePaths.add(filePath);
        }

        return filePaths;
    }

    public static Map<String, AppAndFileData> buildIdEntityIndex(List<AppAndFileData> appAndFileDataList) {
        // If two entries share an id, the later one replaces the earlier.
        Map<String, AppAndFileData> result = new HashMap<>(appAndFileDataList.size());
        Iterator<AppAndFileData> dataIterator = appAndFileDataList.iterator();

        while(dataIterator.hasNext()) {
            AppAndFileData appAndFileData = dataIterator.next();
            String id = appAndFileData.getId();
            result.put(id, appAndFileData);
        }

        return result;
    }

    public static Map<String, String> getAppNumberIdIndex(String[] appNumbers) {
        QFilter qFilter = new QFilter("number", "in", appNumbers);
        DynamicObject[] apps = BusinessDataServiceHelper.load("bos_devportal_bizapp", "id,number", new QFilter[]{qFilter});
        // Numbers with no matching record are absent from the map, and if two records share a
        // number, the last one loaded supplies the id.
        Map<String, String> numberIdIndex = new HashMap<>(apps.length);

        for(int i = 0; i < apps.length; ++i) {
            DynamicObject app = apps[i];
            String id = app.getString("id");
            String number = app.getString("number");
            numberIdIndex.put(number, id);
        }

        return numberIdIndex;
    }

    public static String[] getAppIds(List<AppAndFileData> appAndFileDataList) {
        // The array has the same length and order as the list, and null ids are kept as null.
        String[] ids = new String[appAndFileDataList.size()];

        for(int i = 0; i < appAndFileDataList.size(); ++i) {
            AppAndFileData appAndFileData = appAndFileDataList.get(i);
            String id = appAndFileData.getId();
            ids[i] = id;
        }

        return ids;
    }

    // Strips everything from the last '#' onwards, if present.
    public static String convertParentId(String parentid) {
        // For example, "abc#1#2" becomes "abc#1", and a string without '#' is returned unchanged.
        int index = parentid.lastIndexOf("#");
        if (index != -1) {
            parentid = parentid.substring(0, index);
        }

        return parentid;
    }
}
