/*
 * Handles offline file transfers over REST: PUT stores multipart file parts in a per-receiver
 * folder under the offline upload path and saves one record through XmppFileTransferService, while
 * GET either returns a record as JSON (target=getOfflineFile) or streams its bytes
 * (target=downloadOfflineFile). Both GET actions look up the record by an integer fileId and
 * require the session account, qualified with the XMPP domain, to match its sender or receiver. A
 * download reads the stored server path, or else rebuilds the path from the upload folder layout.
 * Every failure is caught and returned as an unsuccessful Result carrying a message.
 */
package com.jalrelia.gaiaxmpp.web.servlet;

import com.google.gson.Gson;
import com.jalrelia.gaia.biz.entities.UploadItemInfo;
import com.jalrelia.gaia.web.servlet.RESTServlet;
import com.jalrelia.gaia.web.servlet.Result;
import com.jalrelia.gaia.web.util.SessionHelper;
import com.jalrelia.gaia.web.util.Setting;
import com.jalrelia.gaiaxmpp.entities.XmppFileTransferEntity;
import com.jalrelia.gaiaxmpp.services.XmppFileTransferService;
import com.jalrelia.util.StringUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.UUID;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileItemFactory;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.io.IOUtils;

/**
 * Description:离线文件传输
 */
public class XMPPOfflineFileTransfer extends RESTServlet {

    @Override
    protected Result doRESTPut(HttpServletRequest request, HttpServletResponse response) {
        // PUT has a single action, so no target parameter is checked here.
        return uploadFile(request, response);
    }

    @Override
    protected Result doRESTGet(HttpServletRequest request, HttpServletResponse response) {
        // Target matching ignores case, so "GETOFFLINEFILE" also selects this branch; any other
        // target falls through to the base servlet.
        if ("getOfflineFile".equalsIgnoreCase(request.getParameter("target")))
            return getOfflineFile(request, response);
        if ("downloadOfflineFile".equalsIgnoreCase(request.getParameter("target")))
            return  downloadOfflineFile(request, response);
        return super.doRESTGet(request, response);
    }

    private Result getOfflineFile(HttpServletRequest request, HttpServletResponse response) {
        Result result = new Result();
        try {
            // A missing or non-numeric fileId makes Integer.valueOf throw, and the catch turns
            // that into a failed Result with the exception's message.
            int fileId = Integer.valueOf(request.getParameter("fileId"));
            XmppFileTransferEntity transferEnt = XmppFileTransferService.getInstance().getUserOfflineFile(fileId);
            if (transferEnt == null) throw new Exception("离线文件已被删除或不存在.");
            // Existence is checked before access, so an unknown id reports the record as deleted
            // rather than access as denied.
            if (!isSenderOrReceiver(request, transferEnt)) throw new Exception("无权访问该离线文件.");
            result.addParams("item", toJSON(transferEnt));
            result.setSuccess(true);
        }catch (Exception ex) {
            result.setSuccess(false);
            result.setMessage(ex.getMessage());
        }
        return result;
    }

    /** 当前登录用户是否为离线文件的发送者或接收者. */
    private boolean isSenderOrReceiver(HttpServletRequest request, XmppFileTransferEntity transferEnt) {
        String account = String.format("%s@%s", SessionHelper.getCurrentAccount(request), getSetting().getXmppDomain());
        return account.equals(transferEnt.getSender()) || account.equals(transferEnt.getReceive());
    }

    private Result downloadOfflineFile(HttpServletRequest request, HttpServletResponse response) {
        Result result = new Result();
        try {
            Setting setting = getSetting();
            int fileId = Integer.valueOf(request.getParameter("fileId"));
            XmppFileTransferEntity transferEnt = XmppFileTransferService.getInstance().getUserOfflineFile(fileId);
            if (transferEnt == null) throw new Exception("离线文件已被删除或不存在.");
            if (!isSenderOrReceiver(request, transferEnt)) throw new Exception("无权访问该离线文件.");
            InputStream is = null;
            ServletOutputStream stream = null;
            try {
                File file = null;
                // Without a stored server path, the file is located from the upload root, the
                // URL-decoded receiver and the store name.
                if (StringUtil.isNullOrEmpty(transferEnt.getServerPath())){
                    StringBuilder sbPath = new StringBuilder();
                    sbPath.append(setting.getOfflineFileUploadPath()).append(File.separator)
                            .append(URLDecoder.decode(transferEnt.getReceive(),"UTF-8")).append(File.separator)
                            .append(transferEnt.getStoreName());
                    file = new File(sbPath.toString());
                }else {
                    file = new File(transferEnt.getServerPath());
                }
                // The existence check comes before any header is set, so a missing file still ends
                // in the error branch, which writes the Result.
                if (!file.exists()) {
                    throw new Exception("文件：" + file + "已被删除");
                }
                is = new FileInputStream(file);
                response.setContentType("application/octet-stream");
                // The file name is URL-encoded as UTF-8 so non-ASCII names fit in the header;
                // URLEncoder also turns spaces into "+".
                response.addHeader("Content-Disposition", String.format("attachment; filename=%s",
                        URLEncoder.encode(transferEnt.getFileName(),"UTF-8")));
                response.setHeader("download-success", "true");
                int read = 0;
                byte[] bytes = new byte[4096];
                stream = response.getOutputStream();
                // Copies in 4096-byte chunks until read returns -1 at end of file.
                while ((read = is.read(bytes)) != -1) {
                    stream.write(bytes,0,read);
                }
            }catch (Exception ex) {
                throw ex;
            }finally {
                // Both streams are closed whether the copy finished or threw.
                if (is != null) is.close();
                if (stream != null) stream.close();
            }
            // The response body already holds the file bytes, so the Result must not be written
            // after them; the error branch sets this to true so the message is sent instead.
            result.setWriteToResponse(false);
        }catch (Exception ex) {
            logger.error("下载文件失败", ex);
            result.setMessage(ex.getMessage());
            result.setSuccess(false);
            result.setWriteToResponse(true);
        }
        return result;
    }

    private Result uploadFile(HttpServletRequest request, HttpServletResponse response) {
        Result result = new Result();
        Gson gson = new Gson();
        try {
            // Only multipart requests can be parsed by ServletFileUpload below.
            if (!ServletFileUpload.isMultipartContent(request)) throw new Exception("不受支持的文件上传方式");
            FileItemFactory factory = new DiskFileItemFactory();
            ServletFileUpload upload = new ServletFileUpload(factory);
            upload.setHeaderEncoding("utf-8");
            // These values come from request parameters; form fields inside the multipart body go
            // into postData instead.
            String fromUser = request.getParameter("fromUser");
            String toUser = request.getParameter("toUser");
            String validDaysStr = request.getParameter("validDays");
            String remark = request.getParameter("remark");
            // A missing or empty validDays means 0; a non-numeric value throws and is reported
            // through the generic catch as "未知错误".
            int validDays = StringUtil.isNullOrEmpty(validDaysStr) ? 0 : Integer.valueOf(validDaysStr);
            List<UploadItemInfo> uploadList = new ArrayList<>();
            XmppFileTransferEntity fileEnt = null;
            Map<String, String> postData = new HashMap<>();
            String receiverFolderName = URLEncoder.encode(toUser,"UTF-8");
            String targetFolder = String.format("%s%s%s", getSetting().getOfflineFileUploadPath(), File.separator, receiverFolderName);
            File targetFolderFile = new File(targetFolder);
            if (!targetFolderFile.exists())
                targetFolderFile.mkdirs();
            // Each file part gets a new entity, so when several file parts arrive, the record
            // saved below describes only the last one.
            for (FileItem item : upload.parseRequest(request)) {
                if (!item.isFormField()) {
                    // A random UUID store name keeps two uploads with the same original name from
                    // overwriting each other.
                    String storeName = UUID.randomUUID().toString();
                    String targetFile = String.format("%s%s%s", targetFolder, File.separator, storeName);
                    OutputStream os = new FileOutputStream(targetFile);
                    InputStream is = item.getInputStream();
                    try {
                        fileEnt = new XmppFileTransferEntity();
                        fileEnt.setFileName(URLDecoder.decode(item.getName(),"utf-8"));
                        // IOUtils.copy returns the number of bytes copied, which becomes the
                        // stored file size.
                        fileEnt.setFileSize(IOUtils.copy(is, os));
                        // the copy above consumed the stream, so hash from a fresh one
                        InputStream hashStream = item.getInputStream();
                        try {
                            // The hash is the MD5 of the part's contents as lowercase hex.
                            fileEnt.setFileHash(DigestUtils.md5Hex(hashStream));
                        } finally {
                            hashStream.close();
                        }
                        fileEnt.setStoreName(storeName);
                        fileEnt.setServerPath(targetFile);
                    } catch (Exception ex) {
                        throw ex;
                    } finally {
                        if (null != os)
                            os.close();
                        if (null != is)
                            is.close();
                    }
                } else {
                    // Scanner splits on whitespace and the tokens are joined with no separator, so
                    // a field value "a b" is stored as "ab".
                    Scanner scanner = new Scanner(item.getInputStream(), "UTF-8");
                    try {
                        StringBuffer sbBuffer = new StringBuffer();
                        while (scanner.hasNext()) {
                            sbBuffer.append(scanner.next());
                        }
                        postData.put(item.getFieldName(), sbBuffer.toString());
                    } finally {
                        scanner.close();
                    }

                }
            }
            // Sender, receiver, validity and remark are set after the loop because they come from
            // request parameters, not from the parts.
            fileEnt.setSender(fromUser);
            fileEnt.setReceive(toUser);
            fileEnt.setValidDays(validDays);
            fileEnt.setRemark(remark);
            // The id put into the result below is read from the entity after this call.
            XmppFileTransferService.getInstance().updateEntity(fileEnt);

            // Nothing is added to uploadList in this method, so "items" is the JSON array "[]".
            result.addParams("item", fileEnt.getId()).addParams("items", gson.toJson(uploadList))
                    .setSuccess(true);
        } catch (FileUploadException ex) {
            logger.error("上传文件失败", ex);
            result.setSuccess(false);
            result.setMessage("文件上传异常");
        } catch (IOException ex) {
            logger.error("上传文件失败", ex);
            result.setSuccess(false);
            result.setMessage("IO异常");
        } catch (Exception ex) {
            logger.error("上传文件失败", ex);
            result.setSuccess(false);
            result.setMessage("未知错误");
        }
        return result;
    }

}
