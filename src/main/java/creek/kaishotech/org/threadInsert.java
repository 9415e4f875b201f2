/*
 * Inserts any set item through db's upload-buffer DAO on its own thread, then always releases the
 * latch.
 */
package creek.kaishotech.org;

import java.util.concurrent.CountDownLatch;

class threadInsert extends Thread {
	public DUpload item;
	public MyDatabase db;
	CountDownLatch latch = new CountDownLatch(1);
	@Override
	public void run() {
		if(item!=null) {
			db.uploadBufferDao().insert(item);
			item=null;
		}
		latch.countDown();
	}
}
