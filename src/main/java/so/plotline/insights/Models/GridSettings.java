package so.plotline.insights.Models;

import org.json.JSONObject;

/**
 * Grid settings (gridSettings): columns per row, rows (notification grids) and the spacing
 * between columns and rows in dp. A grid without columns is not built.
 */
public class GridSettings {
    public int columns = 0;
    public int rows = 0;
    public float columnSpacing = 0f;
    public float rowSpacing = 0f;

    public GridSettings() {}

    public GridSettings(JSONObject json) {
        columns = json.optInt("columns", 0);
        rows = json.optInt("rows", 0);
        columnSpacing = (float) json.optDouble("columnSpacing", 0);
        rowSpacing = (float) json.optDouble("rowSpacing", 0);
    }
}
