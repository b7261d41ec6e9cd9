/*
 * Passes the main-thread result of CmobListener to done, which receives either a list of table
 * schemas or an exception.
 */
package cn.bmob.minisdk.listener;

import cn.bmob.minisdk.datatype.CmobTableSchema;
import cn.bmob.minisdk.expection.CmobException;

import java.util.List;

public abstract class GetAllTableSchemaListener extends CmobListener<List<CmobTableSchema>>{
	
	@Override
	protected void postDone(List<CmobTableSchema> value, CmobException e) {
		done(value,e);
	}
	
	public abstract void done(List<CmobTableSchema> value, CmobException e);
}
