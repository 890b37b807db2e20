/*
 * Maps error codes to string resource ids for messages, with one method for six-digit string codes
 * and one for integer codes. In both methods, any code without a case falls back to err_no_unkown.
 */
package com.bratalia.error;

import com.bratalia.R;

public class ErrorMessages
{
    /**
     * Matches the whole string exactly, so codes of another length or with padding fall to the
     * default. A null errCode throws NullPointerException, because a switch on a String calls
     * hashCode on it.
     */
    public static int getErrorResIdByCode(String errCode)
    {
        int errResId;

        switch(errCode)
        {
            // "000000" shares the err_no_ok message with integer code 0.
            case "000000":
                errResId = R.string.err_no_ok;
                break;
            // The leading digit groups the codes in line with their resource names: 1 for system
            // and parameter errors, 2 for login, phone and code errors, and 3 for book fields.
            case "100001":
                errResId = R.string.err_num_sys_err;
                break;
            case "100999":
                errResId = R.string.err_num_unknown;
                break;
            case "101001":
                errResId = R.string.err_num_null_param;
                break;
            case "101002":
                errResId = R.string.err_num_param_err;
                break;
            case "200001":
                errResId = R.string.err_num_no_login;
                break;
            case "201001":
                errResId = R.string.err_num_null_phone;
                break;
            case "201002":
                errResId = R.string.err_num_phone_err;
                break;
            case "201003":
                errResId = R.string.err_num_code_err;
                break;
            case "201004":
                errResId = R.string.err_num_code_null;
                break;
            case "301001":
                errResId = R.string.err_num_book_not_exist;
                break;
            case "301002":
                errResId = R.string.err_num_bid_null;
                break;
            case "301003":
                errResId = R.string.err_num_bname_null;
                break;
            case "301004":
                errResId = R.string.err_num_intro_out;
                break;
            case "301005":
                errResId = R.string.err_num_img_err;
                break;
            case "301006":
                errResId = R.string.err_num_hosts_null;
                break;
            case "301007":
                errResId = R.string.err_num_max_null;
                break;
            case "301008":
                errResId = R.string.err_num_max_format_err;
                break;
            case "301009":
                errResId = R.string.err_num_min_name_null;
                break;
            case "301010":
                errResId = R.string.err_num_max_name_null;
                break;
            default:
                errResId = R.string.err_no_unkown;
        }

        return errResId;
    }

    /**
     * Several integer codes share one message, such as 4 with 5 and 2 with 3. Case order does not
     * matter: 204 is listed after 401 but still matches directly.
     */
    public static int getErrorResId(int errNo)
    {
        int errorResId;
        switch (errNo)
        {
            case 0:
                errorResId = R.string.err_no_ok;
                break;
            case 1:
                errorResId = R.string.err_no_net_err;
                break;
            case 4:                         // 客户端内部错误
            case 5:
                errorResId = R.string.err_no_client_fatal;
                break;
            case 2:
            case 3:                           // 服务器内部错误
                errorResId = R.string.err_no_server_fatal;
                break;
            case 8:
                errorResId = R.string.err_no_cancel;
                break;
            case 100:
                errorResId = R.string.err_no_already_run;
                break;
            case 201:
                errorResId = R.string.err_no_connect_timeout;
                break;
            case 202:
                errorResId = R.string.err_no_read_timeout;
                break;
            case 203:
                errorResId = R.string.err_no_offline_mode;
                break;
            case 205:
                errorResId = R.string.err_no_read_fail;
                break;
            case 206:
                errorResId = R.string.err_no_too_long;
                break;
            case 400:
                errorResId = R.string.err_no_trans_not_support;
                break;
            case 401:
                errorResId = R.string.err_no_trans_fail;
                break;
            case 204:
                errorResId = R.string.err_no_net_invalid;
                break;
            case 301:
            	errorResId = R.string.err_no_filter;
            	break;
            case 302:
            	errorResId = R.string.err_no_empty_url;
            	break;
            case 303:
            	errorResId = R.string.err_no_server_err_get_chapterlist_err;
            	break;
			case 304:
            	errorResId = R.string.err_no_old_cache_invalid;
            	break;
            // Unlisted codes, such as 6 or 7, land here.
            default: // 未知错误
                errorResId = R.string.err_no_unkown;
                break;
        }
        return errorResId;
    }
}
