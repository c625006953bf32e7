/*
 * Answers audit-log requests dispatched on the "op" entry. "query" resolves a schema and asks one
 * of three remote beans for a count and a page of records. It then adds display texts for coded
 * fields and runs a per-schema fix method, found by reflection, that turns content, role and unit
 * fields into readable text. "modifySecurity" rebuilds the access-security dictionary file from
 * the request body, reloads it and broadcasts the change. Replies go into res as code, msg and an
 * optional body through setCode.
 */
package platform.audit.source;

import ctd.controller.exception.ControllerException;
import ctd.controller.watcher.WatchHelper;
import ctd.dictionary.Dictionary;
import ctd.dictionary.DictionaryController;
import ctd.net.rpc.Client;
import ctd.resource.ResourceCenter;
import ctd.schema.Schema;
import ctd.schema.SchemaController;
import ctd.schema.SchemaItem;
import ctd.service.core.Service;
import ctd.service.core.ServiceException;
import ctd.util.AppContextHolder;
import ctd.util.JSONUtils;
import ctd.util.S;
import ctd.util.context.Context;
import ctd.util.xml.XMLHelper;

import java.io.File;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.io.Resource;

public class Log4jService implements Service {
	private static final Logger LOGGER = LoggerFactory.getLogger(Log4jService.class);
	/**
	 * Page size and page number used when the request omits pageSize or pageNo.
	 */
	private static final int DEFAULT_PAGESIZE=25;
	private static final int DEFAULT_PAGENO=1;
	/**
	 * Remote bean names for the detail, online-user and per-module summary queries; query picks
	 * one per request.
	 */
	protected static String QUERY_BEAN="ssdevlog.loggerProcessor";
	protected static String QUERY_ONLINE_BEAN="ssdevlog.serviceOnline";
	protected static String QUERY_MODSUMMARY_BEAN="ssdevlog.serviceModSummary";

	@Override
	public void execute(Map<String, Object> req, Map<String, Object> res, Context ctx) throws ServiceException {
		String cmd = (String) req.get("op");
		if (StringUtils.isEmpty(cmd)) {
			setCode(res, 401, "op missing", null);
			return;
		}

		// Only these two op values are handled; any other returns without writing to res.
		if ("query".equals(cmd)) {
			query(req, res, ctx);
		} else if ("modifySecurity".equals(cmd)) {
			modifySecurity(req, res, ctx);
		}
	}

	public void query(Map<String, Object> req, Map<String, Object> res, Context ctx) {

		List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();

		try {
			String schemaId = (String) req.get("schema");
			Schema sc = SchemaController.instance().get(schemaId);
			Map<String,String> fields = new HashMap<String,String>();
			// Maps each schema item id in upper case to its original id, e.g. "userId" under
			// "USERID"; sent to the detail and online queries but not to the summary one.
			for(SchemaItem i : sc.getItems()){
				fields.put(i.getId().toUpperCase(), i.getId());				
			}
			// E.g. "platform.audit.ServiceSSdevLogger" gives "ServiceSSdevLogger", which names the
			// remote source and, below, the fix method.
			String shortSchemaId=S.substringAfterLast(schemaId,".");
			String sortInfo=null;
			if(req.containsKey("sortInfo")){
				sortInfo=(String)req.get("sortInfo");
			}
			int pageSize=DEFAULT_PAGESIZE;
			if(req.containsKey("pageSize")){
				// The value must be an Integer; any other type throws and ends in the 503 reply.
				pageSize=(Integer)req.get("pageSize");
			}
			int pageNo=DEFAULT_PAGENO;
			if(req.containsKey("pageNo")){
				pageNo=(Integer)req.get("pageNo");
			}
			List<String> cnd = (List<String>) req.get("cnd");
			long totalCount = 0;
			// summary wins over isOnline; each flag is on only when its string form parses as
			// true, so a missing flag means false.
			if(Boolean.parseBoolean(S.obj2String(req.get("summary")))){
				totalCount= Client.rpcInvoke(QUERY_MODSUMMARY_BEAN, "queryCount", new Object[]{shortSchemaId, cnd});
				data= Client.rpcInvoke(QUERY_MODSUMMARY_BEAN, "query", new Object[]{shortSchemaId, cnd, pageSize ,pageNo, sortInfo});
			}else if(Boolean.parseBoolean(S.obj2String(req.get("isOnline")))){
				// The online count call returns matching ids; their number becomes totalCount and
				// the list is passed on to the page query.
				List<Integer> ids = Client.rpcInvoke(QUERY_ONLINE_BEAN, "queryCount", new Object[]{shortSchemaId, cnd});
				totalCount = ids.size();
				data= Client.rpcInvoke(QUERY_ONLINE_BEAN, "query", new Object[]{shortSchemaId, fields, cnd, pageSize ,pageNo, sortInfo, ids});			
			}else{
				totalCount= Client.rpcInvoke(QUERY_BEAN, "queryCount", new Object[]{shortSchemaId, cnd});
				data= Client.rpcInvoke(QUERY_BEAN, "query", new Object[]{shortSchemaId, fields, cnd,pageSize ,pageNo,sortInfo});			
			}

			for (SchemaItem si : sc.getItems()) {
				if (!si.isCodedValue())
					continue;
				for (Map<String, Object> map : data) {
					Object v = map.get(si.getId());
					if (v == null)
						continue;
					// A "_text" display value is added only when the schema lacks its own "_text"
					// item and the raw value is non-null.
					if (sc.getItem(si.getId() + "_text") == null) {
						map.put(si.getId() + "_text", si.toDisplayValue(v));
					}
				}
			}

			// 对查询结果进行格式化处理
			try {
				// 如果fix“表名”方法(数据库表名)存在
				Method m = getClass().getDeclaredMethod("fix"+S.substringAfterLast(schemaId, "."), new Class[] { List.class });
				m.invoke(this, data);
			} catch (NoSuchMethodException e) {
				// 如果fix“表名”方法不存在
			}
			res.put("totalCount", totalCount);
			setCode(res, 200, "success", data);
		} catch (Exception e) {
			e.printStackTrace();
			LOGGER.error(e.getMessage());
			setCode(res, 503, "query data failed", null);
		}
	}

	/**
	 * 密码安全策略修改处理
	 */
	private void modifySecurity(Map<String, Object> req, Map<String, Object> res, Context ctx) {
		String dicId = AppContextHolder.getName() + ".audit.dic.accessSecurity";
		try {
			// The loaded document is kept but its root is dropped and rebuilt from body; e.g. app
			// "demo" reads demo/audit/dic/accessSecurity.dic.
			Resource r = ResourceCenter.load("classpath:", dicId.replaceAll("\\.", "/") + ".dic", false);
			Document doc = XMLHelper.getDocument(r.getInputStream());
			doc.remove(doc.getRootElement());
			Element root = DocumentHelper.createElement("dic").addAttribute("alias", "密码安全策略");
			Map<String, String> body = (Map<String, String>) req.get("body");
			for (String key : body.keySet()) {
				// Each body entry becomes an item whose text is String.valueOf of the value, so a
				// null value is written as "null".
				root.addElement("item").addAttribute("key", key).addAttribute("text", String.valueOf(body.get(key)));
			}
			doc.setRootElement(root);
			File newFile = new File(ResourceCenter.getAbstractClassPath(dicId.replaceAll("\\.", "/") + ".dic"));
			// Writes to the class-path file location, creating missing parent folders, then
			// reloads the dictionary and broadcasts the update so watchers refresh.
			newFile.getParentFile().mkdirs();
			XMLHelper.putDocument(newFile, doc);
			DictionaryController.instance().reload(dicId);
			WatchHelper.send("dictionaryUpdate", dicId, 0);
		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
			setCode(res, 502, "密码安全策略修改失败", null);
		}
	}

	@SuppressWarnings("unused")
	private void fixServiceSSdevLogger(List<Map<String, Object>> data) {
		for (Map<String, Object> map : data) {
			fixPublicInfo(map);
		}
	}

	@SuppressWarnings("unused")
	private void fixModuleSSdevLogger(List<Map<String, Object>> data) {
		for (Map<String, Object> map : data) {
			fixPublicInfo(map);
		}
	}
	
	@SuppressWarnings("unused")
	private void fixAuthoritySSdevLogger(List<Map<String, Object>> data) throws ControllerException {
		Schema sc = SchemaController.instance().get("platform.reg.schemas.BASE_UserRoles");				
		for(Map<String,Object> map:data){
			Map<String,Object> content2 = new HashMap<String,Object>();
			Map<String,Object> content = (Map<String,Object>) JSONUtils.parse(S.obj2String(map.get("content")),Map.class);
			String status=S.obj2String(map.get("status"));
			// Status "3" entries list app changes: newApps, updateApps and deleteApps get labels,
			// other keys are ignored, and values exactly two characters long are skipped.
			if("3".equals(status)){
				for(String key : content.keySet()){				
					String value =S.obj2String(content.get(key));
					if(value.length()==2){
						continue;
					}
					if("newApps".equals(key)){
						content2.put("新增", value);
					}
					if("updateApps".equals(key)){
						content2.put("修改", value);
					}
					if("deleteApps".equals(key)){
						content2.put("删除", value);
					}
				}
			}else{
				Map<String,Object> oldValues = (Map<String,Object>)content.get("oldValues");				
				// For other statuses only these key fields are shown, labelled by their alias in
				// the user-role schema.
				List<String> pks = Arrays.asList("organId","manageUnitId","roleId","domain");	
				for(String key : content.keySet()){
					if(pks.contains(key)){
						String v =S.obj2String(content.get(key));
						// For status "1" with old values, an unchanged field is dropped and a
						// changed one reads "old 改为 new"; a roleId old value like "app@admin" is
						// cut to "admin" before comparing.
						if("1".equals(status) && oldValues!=null){
							String oldValue=S.obj2String(oldValues.get(key));						
							if("roleId".equals(key))
								oldValue=S.substringAfter(oldValue, "@");					
							if(v.equals(oldValue)){
								continue;
							}				
							v=oldValue+" 改为 "+v;
						}
						content2.put(sc.getItem(key).getAlias(), v);
					}
				}
			}
			String s = JSONUtils.toString(content2);
			// Strips the JSON object's outer braces, so {"新增":"x"} is stored as "新增":"x".
			map.put("content", s.subSequence(1, s.length()-1));
			fixPublicInfo(map);
		}
	}

	/**
	 * 用户查询结果格式化处理
	 */
	@SuppressWarnings("unused")
	private void fixUserSSdevLogger(List<Map<String, Object>> data) {
		for (Map<String, Object> map : data) {
			fixPublicInfo(map);
		}
	}

	/**
	 * 主要对用户角色和所属机构字段进行处理
	 */
	private void fixPublicInfo(Map<String, Object> map) {
		
		try{
		String roleId = (String) map.get("roleId");
		String manageUnitId = (String) map.get("manageUnitId");
		String domain = (String) map.get("domain");
		// Role and unit ids are replaced by texts from the domain's own dictionaries; any failure
		// is logged at debug level and leaves fields not yet replaced unchanged.
		Dictionary roleDic = DictionaryController.instance().get(domain + ".@rolelist");
		if (roleDic != null) {
			map.put("roleId", roleDic.getText(roleId));
		}
		Dictionary organDic = DictionaryController.instance().get(domain + ".@manageUnit");
		if (organDic != null) {
			map.put("manageUnitId", organDic.getText(manageUnitId));
		}
		}catch(Exception e){
			LOGGER.debug(e.getMessage());
		}
	}

	private void setCode(Map<String, Object> res, int code, String msg, Object body) {
		res.put("code", code);
		res.put("msg", msg);
		// body is written only when non-null, so error replies carry code and msg alone.
		if (body != null) {
			res.put("body", body);
		}
	}

}
