/*
 * Turns a FotaStatus2 into a user-facing message in Chinese. FotaTask.getErrorMessage() calls it
 * once and caches the result.
 */
package app.fota.model;

public class FotaStatusMessages {

    public static String toDescription(FotaStatus2 statusEnum) {
        String errorMsg = "";
        // A null status throws NullPointerException here, because a switch on an enum reads its
        // ordinal.
        switch (statusEnum) {
            case SUCCESS:
                errorMsg = "成功";
                break;
            case EXCEPTION:
                errorMsg = "例外";
                break;
            case ERROR_STATUS:
                errorMsg = "响应状态是错误";
                break;
            case RESPONSE_TIMEOUT:
                errorMsg = "响应超时";
                break;
            case WRONG_PARTITION_ADDR:
                errorMsg = "错误的分区地址";
                break;
            case FOTA_BIN_FILE_NOT_FOUND:
                errorMsg = "未找到升级所需bin后缀的文件";
                break;
            case BATTERY_LOW:
                errorMsg = "电池电量低";
                break;
            case USER_CANCELLED:
                errorMsg = "用户取消升级";
                break;
            case DEVICE_CANCELLED:
                errorMsg = "取消设备升级";
                break;
            case ABNORMALLY_DISCONNECTED:
                errorMsg = "异常断开";
                break;
            case DEVICE_CANCELLED_PARTNER_LOSS:
                errorMsg = "设备取消升级，因为设备链接丢失";
                break;
            case DEVICE_CANCELLED_FOTA_FAIL:
                errorMsg = "升级失败，已自动取消";
                break;
            case DEVICE_CANCELLED_FOTA_TIMEOUT:
                errorMsg = "升级超时，已自动取消";
                break;
            case CONNECTION_ERROR:
                errorMsg = "设备链接失败";
                break;
            case ERROR_SHA256:
                errorMsg = "SHA256值不同";
                break;
            case PARTNER_NOT_FOUND:
                errorMsg = "找不到链接对象";
                break;
            case INTERRUPTED:
                errorMsg = "所有分区都一样，中断升级";
                break;
            case FILESYSTEM_SIZE_FAIL:
                errorMsg = "文件系统大小大于分区";
                break;
            // Only RESERVED_0 through RESERVED_9 reach this branch, since every other constant has
            // its own case, so the empty string set above is always replaced. A constant added to
            // FotaStatus2 without a case here also falls to this generic message.
            default:
                errorMsg = "未知错误";
                break;

        }
        return errorMsg;
    }
}
