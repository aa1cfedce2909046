/*
 * Creates a publication record that holds only a pointer to a solution.
 */
package com.talrovik.inviu.ag.service.iiot.config;

import com.talrovik.inviu.ag.plugin.service.DataRecord;

import java.util.HashMap;
import java.util.Map;

import column.definition.DataTypeRegistry;

public class SolutionPublication extends DataRecord {

    public SolutionPublication(Map<String, Object> data) {
        super(data);
    }

    /**
     * The pointer pairs the solution's id with its name.
     */
    private void setSolution(Solution solution) {
        nonNullPut("solutionPublication_solution",
                DataTypeRegistry.idValueMap(solution.getId(), solution.getSolutionName()));
    }

    public SolutionPublication(Solution solution) {
        this(new HashMap<>());
        setSolution(solution);
    }
}
