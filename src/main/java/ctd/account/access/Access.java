/*
 * Records a count and a millisecond timestamp that round-trip through a "count,time" string; a new
 * instance starts at count 1 with the current time.
 */
package ctd.account.access;

/**
 * 连续登录错误次数及最后一次错误时间
 */
public class Access {
	private int count = 1;
	private long time = System.currentTimeMillis();

	public Access() {
	}

	/**
	 * Expects the toString form, so "3,12345" gives count 3 and time 12345; text without a comma
	 * throws ArrayIndexOutOfBoundsException.
	 */
	public Access(String s) {
		String[] v = s.split(",");
		this.count = Integer.parseInt(v[0]);
		this.time = Long.parseLong(v[1]);
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	@Override
	public String toString() {
		return count + "," + time;
	}
}
