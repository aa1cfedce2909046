package app.json;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.obrolio.ObrolioLauncherApplication;
import com.talrovik.ag.storage.api.entity.Column;
import com.talrovik.ag.storage.api.entity.ExportTableMenuItem;
import com.talrovik.ag.storage.api.entity.ImportTableMenuItem;
import com.talrovik.ag.storage.api.entity.Table;
import com.talrovik.ag.storage.api.entity.TableMenuItem;
import com.talrovik.ag.storage.couch.service.generation.ApplicationContent;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.TableTemplate;
import com.talrovik.ag.storage.couch.service.generation.configurationxml.columns.NumericPresentation;

import java.util.List;

import org.junit.Test;

import units.UnitsSetting;

/** The document model (columns, menus, numeric presentation) as JSON and back. */
public class DocumentJsonJobTest {

    private static final String CONFIGURATION = "<configuration generate=\"true\"><tables>"
            + "<table id=\"orders\" name=\"ordersLabel\">"
            + "<columnNumber id=\"price\" name=\"priceLabel\"><decimalPlaces>2</decimalPlaces>"
            + "<presentation><intent>currency</intent><system>iso4217</system><enumKeyValue key=\"EUR\" resourceId=\"EUR\"/>"
            + "<placement>trailing</placement></presentation></columnNumber>"
            + "<tableMenus><tableMenuGroups><tableMenuGroup groupName=\"data\">"
            + "<exportMenu label=\"exportLabel\" fileType=\"csv\" uploadType=\"download\"><tables><table>orders</table><table>items</table></tables></exportMenu>"
            + "<importMenu label=\"importLabel\" fileType=\"csv\" uploadType=\"upload\"/>"
            + "</tableMenuGroup></tableMenuGroups></tableMenus>"
            + "</table></tables></configuration>";

    private static Table ordersTable() throws Exception {
        ApplicationContent content = new ApplicationContent();
        content.setConfigurationXml(CONFIGURATION, false);
        TableTemplate template = content.getConfiguration().toTableTemplates(content).get(0);
        Table table = new Table();
        table.setId("t-orders");
        table.setName(template.getName());
        table.setColumns(template.getColumns());
        table.setTableMenus(template.getTableMenus().toTableMenus(content));
        return table;
    }

    @Test
    public void writesAndReadsATableDocument() throws Exception {
        ColumnObjectMapper mapper = new ColumnObjectMapper();
        String json = mapper.writeValueAsString(ordersTable());
        Table read = mapper.readValue(json, Table.class);

        assertTrue(json, json.contains("\"dataTypeDefinitionId\":\"number\""));
        Column price = read.getColumnByFieldName("price");
        assertEquals("number", price.getDataTypeDefinitionId());
        assertEquals(2, price.getSettings().get("decimalPlaces"));
        NumericPresentation units = mapper.convertValue(price.getSettings().get("units"), NumericPresentation.class);
        assertEquals(UnitsSetting.UnitCategory.currency, units.getIntent());
        assertEquals(UnitsSetting.SymbolPosition.trailing, units.getPlacement());
        assertEquals("EUR", units.getEnumKeyValue().getKey());

        List<TableMenuItem> items = read.getTableMenus().getTableMenuGroups().get(0).getTableMenuItems();
        assertEquals(ExportTableMenuItem.class, items.get(0).getClass());
        assertArrayEquals(new String[] {"orders", "items"}, ((ExportTableMenuItem) items.get(0)).getTables());
        assertEquals("csv", ((ExportTableMenuItem) items.get(0)).getFileType());
        assertEquals(ImportTableMenuItem.class, items.get(1).getClass());
        assertEquals("upload", ((ImportTableMenuItem) items.get(1)).getUploadType());
    }

    /** The launcher's mapper, which reads the table documents, keeps a column's required setting in its stored form. */
    @Test
    public void readsAndWritesTheRequiredSettingInItsStoredForm() throws Exception {
        ObjectMapper mapper = ObrolioLauncherApplication.objectMapper;
        Column title = mapper.readValue("{\"field\":\"title\",\"required\":\"client\"}", Column.class);
        assertEquals(Column.RequiredValidationModel.CLIENT, title.getRequired());
        String json = mapper.writeValueAsString(title);
        assertTrue(json, json.contains("\"required\":\"client\""));
    }

    @Test
    public void rejectsAMenuItemOfUnknownType() throws Exception {
        try {
            new ColumnObjectMapper().readValue("{\"type\":\"printMenu\",\"label\":\"x\"}", TableMenuItem.class);
            fail("printMenu is no menu item type");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("printMenu"));
        }
    }
}
