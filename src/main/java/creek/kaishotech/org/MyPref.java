package creek.kaishotech.org;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

//加一个锁, 否则不安全
public class MyPref {
	private static Lock lock = new ReentrantLock();

	static String get(Context context, String key, String defValue) {
		lock.lock();
		SharedPreferences prefs = context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
		String ret = prefs.getString(key, defValue);
		lock.unlock();
		return ret;
	}

	static int get(Context context, String key, int defValue) {
		lock.lock();
		SharedPreferences prefs = context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
		int ret = prefs.getInt(key, defValue);
		lock.unlock();
		return ret;
	}

	static long get(Context context, String key, long defValue) {
		lock.lock();
		SharedPreferences prefs = context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
		long ret = prefs.getLong(key, defValue);
		lock.unlock();
		return ret;
	}

	static boolean get(Context context, String key, boolean defValue) {
		lock.lock();
		SharedPreferences prefs = context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
		boolean ret = prefs.getBoolean(key, defValue);
		lock.unlock();
		return ret;
	}

	static boolean isAccountChanged(Context context) {
		lock.lock();
		SharedPreferences prefs = context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
		String account = prefs.getString("account", "114hv2Z7YT1B7eZPDxePKVdxb36fwFHnRNy2v2YBNeJUBqBex");
		String old = prefs.getString("old_account", "");
		boolean changed = !account.equals(old);
		lock.unlock();
		return changed;
	}

	//保证remove全都在外层执行, 只commit一次
	static SharedPreferences.Editor globeEditor = null;

	static void remove(Context context, String key) {
		lock.lock();
		if (globeEditor != null) { //优化
			globeEditor.remove(key);
			lock.unlock();
			return;
		}
		SharedPreferences prefs = context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove(key);
		editor.apply();
		lock.unlock();
	}

	static void put(Context context, String key, String value) {
		lock.lock();
		if (globeEditor != null) {
			globeEditor.putString(key, value);
			lock.unlock();
			return;
		}
		SharedPreferences prefs = context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(key, value);
		editor.apply();
		lock.unlock();
	}

	static void put(Context context, String key, int value) {
		lock.lock();
		if (globeEditor != null) {
			globeEditor.putInt(key, value);
			lock.unlock();
			return;
		}
		SharedPreferences prefs = context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(key, value);
		editor.apply();
		lock.unlock();
	}

	static void put(Context context, String key, long value) {
		lock.lock();
		if (globeEditor != null) {
			globeEditor.putLong(key, value);
			lock.unlock();
			return;
		}
		SharedPreferences prefs = context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong(key, value);
		editor.apply();
		lock.unlock();
	}

	static void put(Context context, String key, boolean value) {
		lock.lock();
		if (globeEditor != null) {
			globeEditor.putBoolean(key, value);
			lock.unlock();
			return;
		}
		SharedPreferences prefs = context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(key, value);
		editor.apply();
		lock.unlock();
	}

	static void beginEdit(Context context) { //注意这里用了lock, commitEdit就要成对出现
		lock.lock();
		SharedPreferences prefs = context.getSharedPreferences("Settings", Context.MODE_PRIVATE);
		globeEditor = prefs.edit();
	}

	static void commitEdit() {
		if (globeEditor != null) {
			globeEditor.commit(); //同步提交, 以免天崩
			globeEditor = null;
		}
		lock.unlock();
	}

}
