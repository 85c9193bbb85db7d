/*
 * Accepts air-quality readings at /testtest and stores them. GET only echoes the pmInf parameter
 * back. POST parses pmInf as a JSON array of site readings. For each element it turns the Data
 * time string into a Date and saves the reading through MonitorSiteTable.set. It then echoes the
 * original parameter. Every reply goes through ServletUtility.sendResponseMsg, with "000" for
 * success and "001" when pmInf is missing or a time string cannot be parsed.
 */
package Incentives;

import Pic.MonitorSiteTable;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

import org.apache.log4j.Logger;

import ps.util.ServletUtility;

@WebServlet("/testtest")
public class AliyunTest extends HttpServlet {
	private static final long serialVersionUID = 1L;
       
	/**
	 * Each request logs the raw pmInf value before any parsing, so a payload that fails later
	 * still appears in the log.
	 */
	private Logger logger=Logger.getLogger(AliyunTest.class);
	
    /**
     * @see HttpServlet#HttpServlet()
     */
    public AliyunTest() {
        super();       
    }

	/**
	 * @see HttpServlet#doGet(HttpServletRequest request, HttpServletResponse response)
	 */
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		//获取参数
		if(request.getParameter("pmInf")!=null){
			String pminfo = request.getParameter("pmInf");
			logger.info("/////////////    pmInf: "+pminfo);
			ServletUtility.sendResponseMsg(response, "000", pminfo, null, null);
		}else{
			logger.info("/////////////    pmInf: null");
			ServletUtility.sendResponseMsg(response, "001", "pmInf参数为空", null, null);
		}
	}

	/**
	 * @see HttpServlet#doPost(HttpServletRequest request, HttpServletResponse response)
	 */
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		//获取参数
		if(request.getParameter("pmInf")!=null){
			String pminfo = request.getParameter("pmInf");
			logger.info("/////////////    pmInf: "+pminfo);
			
			// Every element must carry City, SiteId, fpm, Data, aqi and cpm; json-lib's getString
			// and getInt throw JSONException for a missing key, and doPost does not catch it.
			JSONArray resultArray = JSONArray.fromObject(pminfo);
			for(int i=0;i<resultArray.size();i++){
				JSONObject myjObject = resultArray.getJSONObject(i);
				
				String city=myjObject.getString("City");
				int siteID=myjObject.getInt("SiteId");//监控点编号
				int fpm=myjObject.getInt("fpm");//监测结果
				String data=myjObject.getString("Data");//String时间
				int aqi=myjObject.getInt("aqi");//空气质量指数
				int cpm=myjObject.getInt("cpm");
				
				// A new formatter is built for each element; the pattern wants fourteen digits:
				// year, month, day, hour, minute and second, with nothing between them.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");//注意格式化的表达式
				Date timestamp=new Date();
				try {
					timestamp=sdf.parse(data);
				} catch (ParseException e) {
					e.printStackTrace();
					// A bad time string ends the whole batch: elements before it are already
					// saved, later ones are skipped, and the exception text goes back with "001".
					ServletUtility.sendResponseMsg(response, "001", e.toString(), null, null);
					return;
				}
	
				MonitorSiteTable moniter =new MonitorSiteTable();
				// The boolean from set is only logged, so a failed save still ends in the "000"
				// reply below.
				boolean saved=moniter.set(city, siteID, timestamp, fpm, cpm, aqi);
				
				logger.info("<---pmInf---> save: "+saved+"\n timestamp："+timestamp+"\n"+"siteID:"+siteID+"\n"+"fpm:"+fpm+"\n");
			}
			ServletUtility.sendResponseMsg(response, "000", pminfo, null, null);
		}else{
			logger.info("/////////////    pmInf: null");
			ServletUtility.sendResponseMsg(response, "001", "pmInf参数为空", null, null);
		}
	}
}
