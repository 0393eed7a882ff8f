package com.jalmetec.sso.client.servlet;

import com.jalmetec.sso.client.beans.AttDetail;
import com.jalmetec.sso.client.beans.AttMessage;
import com.jalmetec.sso.client.beans.AttaFileBlockInfo;
import com.jalmetec.sso.client.beans.FileBlock;
import com.jalmetec.sso.client.beans.MessageResultBase;
import com.jalmetec.sso.client.beans.ServiceResult;
import com.jalmetec.sso.client.beans.ServiceResultBase;
import com.jalmetec.sso.client.utils.Base64Tools;
import com.jalmetec.sso.client.utils.FileUtil;
import com.jalmetec.sso.client.utils.GuidTool;
import com.jalmetec.sso.client.utils.JsonHelper;
import com.jalmetec.sso.client.utils.StringInputStreamUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.ServletInputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives an "UpdateSystem" command. It downloads each listed attachment block by block from the
 * given server into a temp folder for this request, then copies the files under the web
 * application root.
 */
public class SsoSecurityFileUpdateServlet extends HttpServlet {

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
	}

	/**
	 * @see javax.servlet.http.HttpServlet#doPost(javax.servlet.http.HttpServletRequest
	 *      javax.servlet.http.HttpServletResponse)
	 */
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		// 返回值
		ServiceResult result = new ServiceResult();
		result.setSuccess(true);
		try {
			String parm = PostInput(request);
			MessageResultBase<AttMessage> dicMessage = new MessageResultBase<AttMessage>();
			getMessageResultBaseFromJson(dicMessage, parm);
			// Any other message type is answered with a failure, and nothing is downloaded.
			if(dicMessage.getMessageType().equals("UpdateSystem")){
				GuidTool gt = new GuidTool();
				// All downloads of this request go under tmpdir/guidFag, and that folder is
				// deleted as a whole after the copy step.
				String guidFag=gt.valueAfterMD5;
				// Backslashes become slashes so the paths joined below with "/" keep one separator
				// style on Windows.
				String tempPath = System.getProperty("java.io.tmpdir").replace("\\", "/");
				for (AttDetail item : dicMessage.getMessageData().getAttmentList()) {
					String fileResult=this.SendMessage(dicMessage.getServerUrl(), String.format("{VersionNo:'%s',AttID:'%s',fag:'GetAttaFileInfoSerivce'}",dicMessage.getMessageData().getVersionNo(),item.getAttID()));
					ServiceResultBase<AttaFileBlockInfo> file=new ServiceResultBase<AttaFileBlockInfo>();
					this.getServiceResultBaseFromJsonAttaFileBlockInfo(file, fileResult);
					if(file.isSuccess()){
						// guidFag and TargetPath are joined without a separator, so TargetPath
						// must start with "/" to become a subfolder.
						String filepath=tempPath+"/"+guidFag+item.getTargetPath()+"/"+file.getData().getFileName();
						String strfiledir = tempPath+"/"+guidFag+item.getTargetPath();
							File filedir = new File(strfiledir);
							if (!filedir.exists() && !filedir.isDirectory()){
								makeDir(tempPath, guidFag+item.getTargetPath());	
							}	
						FileOutputStream fs1 = new FileOutputStream(filepath);
						// Blocks are requested by index 0..BlockCount-1 and appended in that
						// order. The file is only complete if every block is written once, in
						// sequence.
						for(int i=0;i<file.getData().getBlockCount();i++)
						{
							// 每个文件块最多尝试 4 次
							int re=3;
							boolean success=false;
							while(re>=0){
								String  fileBlockResult=this.SendMessage(dicMessage.getServerUrl(), String.format("{VersionNo:'%s',AttID:'%s',BlockIndex:'%s',fag:'GetAttaFileBlockService'}",dicMessage.getMessageData().getVersionNo(),item.getAttID(),i));
								ServiceResultBase<FileBlock> block=new ServiceResultBase<FileBlock>();
								this.getServiceResultBaseFromJsonFileBlock(block, fileBlockResult);
								if(block.isSuccess()){
									byte[] data = Base64Tools.getFromBASE64(block.getData().getFileData());
									fs1.write(data, 0, data.length);							
									success=true;
									break;
								}
								re--;
							}
							// A block that fails every attempt does not stop the loop. Later
							// blocks are still appended, but the request is marked failed, which
							// skips the copy step below.
							if(!success){
								result.setSuccess(false);
								result.setMessage("下载文件模块段失败");
							}
						}
						fs1.close();
					}
					else{
						result.setSuccess(false);
						result.setMessage(file.getMessage());
					}
				}
				
				// Copying runs only when every attachment and block was downloaded. Otherwise the
				// temp folder is left in place.
				if(result.getSuccess()){
					boolean copy_result=false;
					for (AttDetail item : dicMessage.getMessageData().getAttmentList()) {
						String predir = request.getSession().getServletContext().getRealPath("/").replace("\\", "/");
						String dir = item.getTargetPath().replace("\\", "/");
							File filedir = new File(predir+dir);
							if (!filedir.exists() && !filedir.isDirectory()){
								makeDir(predir, dir);	
							}	
							String filepath=predir+dir+"/"+item.getAttName();	
							// The copy source is named by AttName while the download used the
							// server's FileName, so the two must match for the file to be found.
							String filefrom=tempPath+"/"+guidFag+item.getTargetPath()+"/"+item.getAttName();	
							// Collapses doubled slashes left by the joins, e.g. "/webapp/" +
							// "/lib" gives "/webapp//lib", which becomes "/webapp/lib".
							filepath=filepath.replace("//", "/");
							filefrom=filefrom.replace("//", "/");
							copy_result=FileUtil.copyFile(filefrom, filepath);
					}
					// copy_result is overwritten on each pass, so only the last attachment's copy
					// decides the reported outcome.
					if(copy_result){
						result.setSuccess(true);
						result.setMessage("更新成功！");
						System.out.println("执行ssoclient文件更新成功！");
					}
					else{
						result.setSuccess(false);
						result.setMessage("更新请求失败");
						System.out.println("执行ssoclient文件更新失败！");
					}
					FileUtil.del(tempPath+"/"+guidFag);
				}
				
			}
			else{
				result.setSuccess(false);
				result.setMessage("更新请求失败");
				System.out.println("执行ssoclient文件更新失败！");
			}
			
		} catch (Exception ex) {
			result.setSuccess(false);
			result.setMessage(ex.getMessage());
		}
		
		// The reply is {"Message":...,"Success":...}, with the message text inserted as is.
		String restr="{\"Message\":\""+result.getMessage()+"\",\"Success\":"+result.getSuccess()+"}";
		
		response.setCharacterEncoding("UTF-8");
		response.getWriter().append(restr);
	}
	
	/**
	 * @param request
	 *            servlet 传入的请求request
	 * @return 读取 http 中的 stream 返回
	 * @throws Exception
	 */
	private String PostInput(HttpServletRequest request) throws Exception {
		try {
			ServletInputStream inputString = request.getInputStream();
			int count = 0;
			byte[] buffer = new byte[1024];
			StringBuilder builder = new StringBuilder();

			while ((count = inputString.read(buffer, 0, 1024)) != -1) {
				builder.append(new String(buffer, 0, count));
			}

			inputString.close();

			return builder.toString();

		} catch (Exception ex) {
			throw ex;
		}
	}

	private String PostInput(InputStream inputString) throws Exception {
		try {
			int count = 0;
			byte[] buffer = new byte[1024];
			StringBuilder builder = new StringBuilder();

			while ((count = inputString.read(buffer, 0, 1024)) > 0) {
				builder.append(buffer);
			}

			inputString.close();

			return builder.toString();

		} catch (Exception ex) {
			throw ex;
		}
	}
	
	
	
	/**
	 * Posts message as JSON to website and returns the response body, decoded with the reported
	 * content encoding. Returns null on any failure instead of throwing.
	 */
	private String SendMessage(String website, String message){
		try {
	         URL url = new URL(website);
	         HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
	         urlConnection.setDoOutput(true);
	         urlConnection.setDoInput(true);
	         urlConnection.setRequestMethod("POST");
	         urlConnection.setRequestProperty("content-type", "application/json");
	         OutputStreamWriter out = new OutputStreamWriter(
	         urlConnection.getOutputStream());
	         out.write(message);
	         out.flush();
	         out.close();
	         InputStream inputStream = urlConnection.getInputStream();
	         String encoding = urlConnection.getContentEncoding();
	         return StringInputStreamUtil.Inputstr2Str_Reader(inputStream, encoding);
	     } catch (IOException e) {
	         e.printStackTrace();
	         return null;
	     } catch (Exception e) {
	         e.printStackTrace();
	         return null;
	     }
	}
	
	
	/**
	 * 解析参数,参数集合
	 * 
	 * @param dicMessage
	 * @param jsonString
	 */
	private void getServiceResultBaseFromJsonAttaFileBlockInfo(
			ServiceResultBase<AttaFileBlockInfo> dicMessage, String jsonString) {
		try {
			JsonHelper.toJavaBean(dicMessage, jsonString, true);
			// After the bean fill, Data still holds the inner object as a raw JSON string. It is
			// parsed again here and replaced by a typed AttaFileBlockInfo.
			String strAttMessage = (String) (Object) dicMessage.getData();
			Map attMap = JsonHelper.toMap(strAttMessage);

			AttaFileBlockInfo attMessage = new AttaFileBlockInfo();
			// BlockCount arrives as a string and must parse as an integer. A NumberFormatException
			// is not caught here and reaches the caller.
			attMessage.setBlockCount(Integer.parseInt((String) attMap
					.get("BlockCount")));
			attMessage.setFileName((String) attMap.get("FileName"));
			attMessage.setAttachmentID((String) attMap.get("AttachmentID"));
			attMessage.setMd5Code((String) attMap.get("Md5Code"));

			dicMessage.setData(attMessage);

		} catch (ParseException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private void getServiceResultBaseFromJsonFileBlock(
			ServiceResultBase<FileBlock> dicMessage, String jsonString) {
		try {
			JsonHelper.toJavaBean(dicMessage, jsonString, true);
			// Same two-step parse: the Data string becomes a FileBlock, and FileData holds the
			// Base64 content of the block.
			String strAttMessage = (String) (Object) dicMessage.getData();
			Map attMap = JsonHelper.toMap(strAttMessage);

			FileBlock attMessage = new FileBlock();
			attMessage.setFileData((String) attMap
					.get("FileData"));
			attMessage.setMD5Code((String) attMap.get("MD5Code"));

			dicMessage.setData(attMessage);

		} catch (ParseException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 解析参数,参数集合
	 * 
	 * @param dicMessage
	 * @param jsonString
	 */
	private void getMessageResultBaseFromJson(
			MessageResultBase<AttMessage> dicMessage, String jsonString) {
		try {
			JsonHelper.toJavaBean(dicMessage, jsonString, true);
			String strAttMessage = (String) (Object) dicMessage.getMessageData();
			Map attMap = JsonHelper.toMap(strAttMessage);

			AttMessage attMessage = new AttMessage();
			attMessage.setVersionNo((String) attMap.get("VersionNo"));

			// AttmentList is itself a JSON array string. Every entry needs AttID, AttName and
			// TargetPath; otherwise get() throws a JSONException, which is caught here, and the
			// typed message is not set.
			String strAttDetail = (String) attMap.get("AttmentList");
			JSONArray attDetailJsonArray = new JSONArray(strAttDetail);
			ArrayList<AttDetail> attDetailList = new ArrayList<AttDetail>();
			for (int i = 0; i < attDetailJsonArray.length(); i++) {
				AttDetail attDetail = new AttDetail();
				attDetail.setAttID(((JSONObject) attDetailJsonArray.get(i))
						.get("AttID").toString());
				attDetail.setAttName(((JSONObject) attDetailJsonArray.get(i))
						.get("AttName").toString());
				attDetail
						.setTargetPath(((JSONObject) attDetailJsonArray.get(i))
								.get("TargetPath").toString());
				attDetailList.add(attDetail);
			}
			attMessage.setAttmentList(attDetailList.toArray(new AttDetail[0]));

			dicMessage.setMessageData(attMessage);

		} catch (ParseException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	 //创建多层文件夹目录
    public String makeDir(String header,String tail)
    {
    	if(tail.startsWith("/"))
    		tail=tail.replaceFirst("/", "");
    	if(tail.endsWith("/"))
    		tail=tail.substring(0, tail.length()-1);
        String[] sub = tail.split("/");
        File dir = new File(header);
        for(int i=0;i<sub.length;i++)
        {
            // Only the header folder itself is created here, so its parents must already exist.
            if(!dir.exists())
                dir.mkdir();
            File dir2 = new File(dir+"/"+sub[i]);
            if(!dir2.exists())
                dir2.mkdir();
            dir = dir2;
        }
        return dir.toString();
    }


}
