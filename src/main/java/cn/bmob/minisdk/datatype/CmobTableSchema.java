package cn.bmob.minisdk.datatype;

import java.util.Map;

/**
 * A table's name and its fields, each field's attributes keyed by attribute name.
 */
public class CmobTableSchema {
	private String className;
	private Map<String, Map<String, Object>> fields;

	public CmobTableSchema(String className, Map<String, Map<String, Object>> fields) {
		this.className = className;
		this.fields = fields;
	}

	public String getClassName() {
		return className;
	}

	public Map<String, Map<String, Object>> getFields() {
		return fields;
	}
}
