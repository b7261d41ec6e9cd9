/*
 * Query callback for a CmobQueryResult or an exception; only the inherited start and finish hooks
 * switch threads.
 */
package cn.bmob.minisdk.listener;

import cn.bmob.minisdk.datatype.CmobQueryResult;
import cn.bmob.minisdk.expection.CmobException;

public abstract class SQLQueryListener<T> extends AbsBaseListener {

	public abstract void done(CmobQueryResult<T> value,CmobException e);
}
