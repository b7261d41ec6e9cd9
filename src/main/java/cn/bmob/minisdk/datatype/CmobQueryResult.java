/*
 * Holds a list of query results with a separate count; the count is not taken from the list's
 * size, and both setters are visible only inside this package.
 */
package cn.bmob.minisdk.datatype;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

/**
 * 数据库查询结果
 */
public class CmobQueryResult<T> implements Serializable{

	private static final long serialVersionUID = 1L;
	private List<T> results;
	int count;

	public CmobQueryResult() {
	  // An immutable empty list, so adding to the list returned by getResults would throw until
	  // setResults replaces it.
	  this.results = Collections.emptyList();
	}

	public CmobQueryResult(List<T> results, int count) {
	  this.results = results;
	  this.count = count;
	}

	public List<T> getResults() {
	  return this.results;
	}

	void setResults(List<T> objects) {
	  this.results = objects;
	}

	public int getCount() {
	  return this.count;
	}

	void setCount(int count) {
	  this.count = count;
	}
}
