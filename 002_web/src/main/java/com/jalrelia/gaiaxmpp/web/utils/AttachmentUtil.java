/*
 * Moves an uploaded item's temporary file, named by its UUID, into the permanent upload directory,
 * creating that directory if needed; both paths come from the "app.setting" context attribute.
 */
package com.jalrelia.gaiaxmpp.web.utils;

import com.jalrelia.gaia.biz.entities.UploadItemInfo;
import com.jalrelia.gaia.web.util.Setting;

import java.io.File;
import java.io.IOException;

import javax.servlet.ServletContext;

import org.apache.commons.io.FileUtils;

public final class AttachmentUtil {
    public static void moveTempFileToSolidPath(ServletContext context, UploadItemInfo item) throws IOException {
        Setting setting = (Setting) context.getAttribute("app.setting");
        // The temp path is joined directly to the UUID, so it needs a trailing separator.
        FileUtils.moveFileToDirectory(new File(String.format("%s%s", setting.getTempUploadPath(), item.getUuid())),
                new File(setting.getUploadPath()), true);

    }


}
