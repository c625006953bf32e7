/*
 * Guards logon by counting consecutive password failures per user and by capping concurrent users,
 * and builds the maps written to the access log. AccessForbidden reloads the limits from the
 * accessSecurity dictionary on every call, then reads the per-user failure record kept by
 * AccessSecurityStore. setErrorLog adds a failure to that record and setSuccessLog deletes it.
 * isMaxUsers and getForbidTime read the static values left by the latest init, so they see these
 * defaults until AccessForbidden has run once.
 */
package ctd.account.access;

import ctd.account.AccountCenter;
import ctd.account.UserRoleToken;
import ctd.account.user.User;
import ctd.controller.exception.ControllerException;
import ctd.dictionary.Dictionary;
import ctd.dictionary.DictionaryController;
import ctd.util.AppContextHolder;
import ctd.util.S;

import java.util.HashMap;

import org.joda.time.DateMidnight;
import org.joda.time.DateTime;
import org.joda.time.Interval;
import org.joda.time.Period;

public class AccessLogController {
	/**
	 * Defaults used until the dictionary has been read; both times are held in milliseconds.
	 */
	private static int count = 3;// 连续登陆错误限制次数
	private static long logonTime = 1000 * 60 * 10;// 到达限制次数后一段时间内不得登陆
	private static long forbidTime = 1000 * 60 * 30;// 到达限制次数后禁止登陆时间
	private static int maxUsers = 0;
	/**
	 * 
	 * @Description 初始化
	 */
	private static void init() {
		// If the dictionary lookup throws ControllerException, every field keeps its previous
		// value.
		String dicId = AppContextHolder.getName() + ".audit.dic.accessSecurity";
		try {
			Dictionary dic = DictionaryController.instance().get(dicId);

			count = Integer.parseInt(dic.getText("count").trim());
			int lt = Integer.parseInt(dic.getText("logonTime").trim());
			int ft = Integer.parseInt(dic.getText("forbidTime").trim());

			// The dictionary gives minutes, so a logonTime of 10 becomes 600000 ms.
			logonTime = lt * 60 * 1000;
			forbidTime = ft * 60 * 1000;
			
			// The day is split into four six-hour slots from midnight, each holding its start but
			// not its end. At 14:30, for example, only time3 (12:00 to 18:00) matches, so its text
			// becomes the user limit.
			DateTime midnight = new DateMidnight().toDateTime();
			Interval time1 = new Interval(midnight, Period.hours(6));
			Interval time2 = new Interval(midnight.plusHours(6), Period.hours(6));
			Interval time3 = new Interval(midnight.plusHours(12), Period.hours(6));
			Interval time4 = new Interval(midnight.plusHours(18), Period.hours(6));

			String max = "";
			if (time1.containsNow())
				max = dic.getText("time1");
			if (time2.containsNow())
				max = dic.getText("time2");
			if (time3.containsNow())
				max = dic.getText("time3");
			if (time4.containsNow())
				max = dic.getText("time4");

			// An empty slot value falls back to the general maxUsers entry, and an empty one of
			// those to 0, which isMaxUsers treats as no limit.
			if (S.isEmpty(max)) {
				max = dic.getText("maxUsers");
				if (S.isEmpty(max))
					max = "0";
			}
			maxUsers = Integer.parseInt(max);
		} catch (ControllerException e) {
		}
	}

	/**
	 * 
	 * @Description 判断用户连续登陆错误次数是否到达限制次数
	 * @param uid
	 * @return
	 */
	private static boolean isLimit(String uid) {
		return AccessSecurityStore.instance().getAccessCount(uid) >= count;
	}

	/**
	 * 
	 * @Description 判断是否超过最大并发人数
	 * @return
	 */
	public static boolean isMaxUsers(int userCount) {
		// With maxUsers 50, a count of 50 already returns true, so the 51st logon is refused.
		return (maxUsers > 0 && (maxUsers <= userCount));
	}

	/**
	 * 
	 * @Description 判断用户是否被禁止使用登陆功能
	 * @param uid
	 * @return
	 */
	public static boolean AccessForbidden(String uid) {
		init();
		// Elapsed time since the record was last stamped decides the outcome. With the defaults of
		// 30 and 10 minutes and a limit of 3, a record 35 minutes old is deleted and logon
		// allowed. One 15 minutes old with 3 failures is refused, and one 15 minutes old with 2
		// failures is deleted so counting starts over.
		long l = AccessSecurityStore.instance().getAccessTime(uid);
		long sum = System.currentTimeMillis() - l;
		// 判断是否到达禁止登陆时间
		if (sum >= forbidTime) {
			AccessSecurityStore.instance().remove(uid);
			return false;
		}

		// 判断是否为连续登陆错误
		if (isLimit(uid)) {
			return true;
		}

		// 判断是否过了登陆间隔时间
		if (sum >= logonTime)
			AccessSecurityStore.instance().remove(uid);
		return false;
	}

	/**
	 * 
	 * @Description 获取禁止登陆时间
	 * @return
	 */
	public static String getForbidTime() {
		// Whole minutes, truncated, from the value loaded by the latest init.
		String min = String.valueOf(forbidTime / 60000);
		return min;
	}
	/**
	 * 
	 * @Description 设置登录错误日志信息
	 * @param user
	 * @return
	 */
	public static HashMap<String, String> setErrorLog(User user, String IP) {
		HashMap<String, String> logData = new HashMap<String, String>();
		logData.put("userId", user.getId());
		logData.put("userName", user.getName());
		logData.put("ipaddress", IP);
		logData.put("macaddress", "");
		// Status "2" marks a failed logon, "0" a success and "1" a logout.
		logData.put("status", "2");
		// This counted failure is what AccessForbidden later compares against count.
		AccessSecurityStore.instance().registry(user.getId());
		return logData;
	}
	/**
	 * 
	 * @Description  设置登录成功后的日志信息
	 * @param user
	 * @return
	 */
	public static HashMap<String, String> setSuccessLog(User user,
			int urt, String IP) {
		HashMap<String, String> logData = new HashMap<String, String>();

		logData.put("userId", user.getId());
		logData.put("userName", user.getName());
		logData.put("ipaddress", IP);
		logData.put("macaddress", "");
		logData.put("status", "0");
		UserRoleToken token = user.getUserRoleToken(urt);
		logData.put("roleId", token.getRoleId());
		logData.put("manageUnitId", token.getManageUnitId());
		logData.put("domain", token.getDomain());
		// A successful role choice deletes the failure record, so earlier failures stop counting.
		AccessSecurityStore.instance().remove(user.getId());

		return logData;
	}
	
	public static HashMap<String, String> setLogoutLog(String uid,Integer urt,String IP) {
		HashMap<String, String> logData = new HashMap<String, String>();
		// Without a uid or role index the returned map is empty. If the user lookup throws or the
		// index has no token, only userId and status are filled.
		if(!S.isEmpty(uid) && urt != null){
			logData.put("userId", uid);
			logData.put("status", "1");
			try {
				User user = AccountCenter.getUser(uid);
				UserRoleToken token = user.getUserRoleToken(urt);
				if(token != null){
					logData.put("userName", token.getUserName());
					logData.put("roleId", token.getRoleId());
					logData.put("manageUnitId", token.getManageUnitId());
					logData.put("domain", token.getDomain());
					logData.put("ipaddress", IP);
					logData.put("macaddress", "");
				}
			} catch (ControllerException e) {
			}
		}
		return logData;
	}
}
