// Stand-in of the platform API: exports the design metadata of the given ids as one file in the temp
// file cache.
package kd.bos.metadata.deploy;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.metadata.IDataEntityType;

public class CustomMetaDeploy {
    private final IDataEntityType designMetaType;
    private final String typeTag;

    /**
     * designMetaTypeLang is ignored, and exportUrlFile lists only the ids, not the metadata that
     * the platform's export holds.
     */
    public CustomMetaDeploy(IDataEntityType designMetaType, IDataEntityType designMetaTypeLang, String typeTag) {
        this.designMetaType = designMetaType;
        this.typeTag = typeTag;
    }

    public String exportUrlFile(String[] ids, Map<String, Object> result) {
        StringBuilder xml = new StringBuilder("<" + typeTag + " type=\"" + designMetaType.getName() + "\">\n");
        for (String id : ids) {
            xml.append("  <id>").append(id).append("</id>\n");
        }
        xml.append("</").append(typeTag).append(">\n");
        return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(typeTag + ".xml",
                new ByteArrayInputStream(xml.toString().getBytes(StandardCharsets.UTF_8)), 5000);
    }
}
