package com.talrovik.ag.storage.couch.service.generation;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/** App packages made for the tests of the configuration model (zip bytes or a folder). */
public final class AppPackages {

    private AppPackages() {
    }

    /** configuration.xml of a small task app; {@code len} is the text length limit of tasks.title. */
    public static String configuration(int len) {
        return "<configuration xmlns=\"http://schema.example/schema/configuration\" generate=\"true\">\n"
                + "  <tables>\n"
                + "    <table id=\"tasks\" name=\"tasksLabel\" mode=\"smallData\" replicateFromServer=\"all\">\n"
                + "      <columnText id=\"title\" name=\"titleLabel\" required=\"true\"><len>" + len + "</len>\n"
                + "        <uniqueInsideList><reference><table>projects</table><column>name</column></reference></uniqueInsideList>\n"
                + "      </columnText>\n"
                + "      <columnNumber id=\"qty\" name=\"qtyLabel\"><minValue>1</minValue><maxValue>10</maxValue></columnNumber>\n"
                + "      <columnDate id=\"due\" name=\"dueLabel\"><minDate>2024-01-01</minDate></columnDate>\n"
                + "      <columnStatus id=\"done\" name=\"doneLabel\"/>\n"
                + "      <audit><excludes><exclude>qty</exclude></excludes></audit>\n"
                + "      <recordUserAccessFilter action=\"grant\" predicate=\"owner\" discriminator=\"assignee\"/>\n"
                + "    </table>\n"
                + "    <table id=\"projects\" name=\"projectsLabel\">\n"
                + "      <columnText id=\"name\" name=\"nameLabel\"/>\n"
                + "    </table>\n"
                + "  </tables>\n"
                + "  <roles>\n"
                + "    <role id=\"worker\" name=\"Worker\" platform=\"launcher\">\n"
                + "      <table id=\"tasks\" create=\"true\" read=\"true\" update=\"true\" delete=\"false\"/>\n"
                + "    </role>\n"
                + "    <role id=\"viewer\" name=\"Viewer\" platform=\"all\">\n"
                + "      <table id=\"tasks\" read=\"true\"/>\n"
                + "    </role>\n"
                + "    <role id=\"admin\" name=\"Admin\">\n"
                + "      <table id=\"projects\" create=\"true\" read=\"true\" update=\"true\" delete=\"true\"/>\n"
                + "    </role>\n"
                + "  </roles>\n"
                + "  <replicationFilters>\n"
                + "    <replicationFilter id=\"recent\"><condition>@due &gt; $DAYSINPAST_7</condition><appId>tasksApp</appId>"
                + "<tables><tableId>tasks</tableId></tables></replicationFilter>\n"
                + "  </replicationFilters>\n"
                + "  <purgeFilters>\n"
                + "    <purgeFilter id=\"old\"><condition>@due &lt; $DAYSINPAST_30</condition><appId id=\"tasksApp\"/></purgeFilter>\n"
                + "  </purgeFilters>\n"
                + "  <plugins>\n"
                + "    <scheduled id=\"nightly\" className=\"com.example.Nightly\">\n"
                + "      <arguments><argument id=\"hour\">2</argument><argument id=\"mode\">full</argument></arguments>\n"
                + "    </scheduled>\n"
                + "  </plugins>\n"
                + "  <proxies>\n"
                + "    <proxyApp proxyAppLegacyId=\"legacyTasks\">\n"
                + "      <proxyAppTable proxyToTable=\"tasks\">\n"
                + "        <proxyAppColumn appTable=\"oldTasks\" appColumn=\"caption\" proxyToColumn=\"title\"/>\n"
                + "      </proxyAppTable>\n"
                + "    </proxyApp>\n"
                + "  </proxies>\n"
                + "</configuration>\n";
    }

    public static final String STRINGS_DE = "<resources>\n"
            + "  <string name=\"tasksLabel\">Aufgaben</string>\n"
            + "  <string name=\"titleLabel\">Titel</string>\n"
            + "</resources>\n";

    public static final String STRINGS_EN = "<resources>\n"
            + "  <string name=\"tasksLabel\">Tasks</string>\n"
            + "  <string name=\"titleLabel\">Title</string>\n"
            + "</resources>\n";

    public static final String LAYOUT = "<LinearLayout xmlns:gn=\"http://schemas.obrolio.com/gn\">\n"
            + "  <com.obrolio.widgets.GnEditText gn:data_request=\"tasks\" gn:data_field=\"title\"/>\n"
            + "  <GnCheckBox gn:data_request=\"tasks\" gn:data_field=\"done\"/>\n"
            + "  <TextView gn:text=\"no data binding\"/>\n"
            + "</LinearLayout>\n";

    public static final String COMMON = "<resources>\n"
            + "  <string name=\"app_version\">2.5</string>\n"
            + "  <string name=\"min_client_version\">1.0</string>\n"
            + "  <string name=\"appName\">tasksApp</string>\n"
            + "  <string name=\"flavour\">blue</string>\n"
            + "  <bool name=\"isApk\">false</bool>\n"
            + "</resources>\n";

    /** The files of the task app package, by path. */
    public static Map<String, byte[]> taskApp(int len) {
        Map<String, byte[]> files = new LinkedHashMap<>();
        files.put("database/configuration.xml", utf8(configuration(len)));
        files.put("values/strings.xml", utf8(STRINGS_DE));
        files.put("values-en/strings.xml", utf8(STRINGS_EN));
        files.put("layout/start.xml", utf8(LAYOUT));
        files.put("settings/common.xml", utf8(COMMON));
        files.put("drawable-hdpi/appIcon.png", new byte[] {(byte) 0x89, 'P', 'N', 'G'});
        files.put("src/web/webMvc.json", utf8("{\"pages\":[\"start\"]}"));
        return files;
    }

    public static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    public static byte[] zip(Map<String, byte[]> files) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, byte[]> file : files.entrySet()) {
                zip.putNextEntry(new ZipEntry(file.getKey()));
                zip.write(file.getValue());
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    public static ZipInputStream zipStream(Map<String, byte[]> files) throws IOException {
        return new ZipInputStream(new ByteArrayInputStream(zip(files)));
    }

    /** Writes the files under dir and returns dir. */
    public static File folder(File dir, Map<String, byte[]> files) throws IOException {
        for (Map.Entry<String, byte[]> file : files.entrySet()) {
            File target = new File(dir, file.getKey());
            target.getParentFile().mkdirs();
            Files.write(target.toPath(), file.getValue());
        }
        return dir;
    }
}
