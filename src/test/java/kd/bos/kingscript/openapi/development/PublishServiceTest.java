/*
 * Checks the publish routes, which export scripts as deploy files. The xml route zips one file per
 * script and names duplicates apart; the dynplugxml route writes plugin and binding files.
 * Failures come back either as a result message or as an exception, depending on the case.
 */
package kd.bos.kingscript.openapi.development;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import host.HostTestSupport;
import kd.bos.openapi.common.result.CustomApiResult;
import org.junit.jupiter.api.Test;

class PublishServiceTest extends HostTestSupport {

    @Test
    void publishXmlZipsADeployFilePerScriptOfTheApp() throws Exception {
        // type 0 selects every script of the app given by appId.
        CustomApiResult<String> result = api("vs1", "kingscript/dev/publish/xml", "type", 0, "appId", "sal01");

        // The archive name is datamodel_ plus a 14-digit stamp, and the route returns a URL to it.
        assertTrue(result.getData().matches(".*/datamodel_\\d{14}\\.zip"));
        assertEquals(Arrays.asList("metadata/sal01/audit.xml", "metadata/sal01/submit.xml"), entries(result.getData()));
    }

    @Test
    void publishXmlRenamesDuplicateFileNames() throws Exception {
        // Adds a second script whose file name is also submit.ts, in another folder.
        api("vs1", "kingscript/dev/push/scripts", "appId", "sal01", "addScripts",
                Collections.singletonMap(base64("sal01/other/submit.ts"), base64("other")));

        // type 1 publishes only the listed script paths.
        CustomApiResult<String> result = api("vs1", "kingscript/dev/publish/xml", "type", 1, "appId", "sal01",
                "scripts", Arrays.asList("sal01/order/submit.ts", "sal01/other/submit.ts"));

        // The second submit.xml becomes submit(1).xml. After sorting it comes first, because '('
        // is 0x28 and '.' is 0x2E.
        assertEquals(Arrays.asList("metadata/sal01/submit(1).xml", "metadata/sal01/submit.xml"), entries(result.getData()));
    }

    @Test
    void publishXmlRefusesNoScriptsAndAppNumbersOutsideTheMetadataFolder() throws Exception {
        // An app with no scripts is answered with a message in the result rather than an
        // exception.
        CustomApiResult<?> none = api("vs1", "kingscript/dev/publish/xml", "type", 0, "appId", "nope");
        // An app number of ".." would put the files outside the metadata folder, so it is refused
        // with an exception; the reflective dispatch wraps it, hence getCause.
        InvocationTargetException outside = assertThrows(InvocationTargetException.class, () -> api("vs1",
                "kingscript/dev/publish/xml", "type", 1, "appId", "..", "scripts", Collections.singletonList("pur01/approve.ts")));

        assertEquals("No scripts found !", none.getMessage());
        assertEquals("Invalid app number: ..", outside.getCause().getMessage());
    }

    @Test
    void publishDynpluginXmlExportsThePluginsAndTheirBindings() throws Exception {
        // Takes plugin names, not paths, and returns one URL per written file.
        CustomApiResult<List<String>> result = api("vs1", "kingscript/dev/publish/dynplugxml",
                "scripts", Collections.singletonList("sal_order_plugin"));
        CustomApiResult<List<String>> unknown = api("vs1", "kingscript/dev/publish/dynplugxml",
                "scripts", Collections.singletonList("nope"));

        // One plugin gives two files: the plugin record (id 3001) and its binding (id 3101), in
        // that order.
        assertEquals(2, result.getData().size());
        assertTrue(read(result.getData().get(0)).contains("<id>3001</id>"));
        assertTrue(read(result.getData().get(1)).contains("<id>3101</id>"));
        // An unknown name gives an empty list, not an error.
        assertTrue(unknown.getData().isEmpty());
    }

    private static List<String> entries(String url) throws IOException {
        List<String> names = new ArrayList<>();
        // The returned URL is a file URI, so it maps straight to a local File.
        try (ZipFile zip = new ZipFile(new File(URI.create(url)))) {
            for (ZipEntry entry : Collections.list(zip.entries())) {
                names.add(entry.getName());
            }
        }
        // Sorting makes the assertions independent of the order in which the entries were written.
        Collections.sort(names);
        return names;
    }

    private static String read(String url) throws IOException {
        return new String(Files.readAllBytes(Paths.get(URI.create(url))), StandardCharsets.UTF_8);
    }
}
