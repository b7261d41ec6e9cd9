/*
 * Passes the main-thread result for a single table schema to done, which receives either the
 * schema or an exception.
 */
package cn.bmob.minisdk.listener;

import cn.bmob.minisdk.datatype.CmobTableSchema;
import cn.bmob.minisdk.expection.CmobException;

public abstract class GetTableSchemaListener extends CmobListener<CmobTableSchema>{
	
	@Override
	protected void postDone(CmobTableSchema value, CmobException e) {
		done(value,e);
	}
	
	public abstract void done(CmobTableSchema value, CmobException e);
}
