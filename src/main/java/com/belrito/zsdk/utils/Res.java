/*
 * Maps a fixed set of R.string ids to hard-coded text for the language code held in the game
 * configuration, and hands drawable ids on to ContextCompat. string() reads the code from
 * GameConfigManager on every call, picks one of five branches by case-insensitive comparison, and
 * returns the text matched for the id. The Android resource tables are never consulted for text,
 * so the ids serve only as lookup keys. drawable() takes its id from drawableResource(), so any
 * per-language drawable mapping belongs there.
 */
package com.belrito.zsdk.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.belrito.zsdk.R;
import com.belrito.zsdk.component.GameConfigManager;

/**
 * Has no fields, so each lookup depends only on the game configuration at the moment of the call.
 */
public class Res {

    /**
     * Each of the five branches handles the same 27 ids, 25 in the main chain plus yes and no, and
     * returns at the first equal id. An id outside that set, or any exception escaping the lookup,
     * yields the empty string. A new string id must therefore be added to every branch; otherwise
     * that language returns "" for it rather than borrowing another branch's text.
     */
    public static String string(Context context, int id) {
        try {
            // Used as is when no game configuration exists yet, so text requested before
            // configuration comes from the English branch.
            String lang = "eng";
            if (GameConfigManager.getInstance().getGameConfig() != null) {
                // getLang() may hand back null; equalsIgnoreCase(null) is false for every literal
                // below, so a null code falls through to the final else branch and gets English
                // text.
                lang = GameConfigManager.getInstance().getGameConfig().getLang();
            }
            // Comparisons ignore case, so "VIE" or "Vie" also select this branch. Codes are
            // otherwise matched exactly, so a value such as "vi" is not recognized and ends in the
            // English fallback.
            if ("vie".equalsIgnoreCase(lang)) {
                // Ids are compared as plain ints with ==, one after another, so a lookup near the
                // end of the chain, such as open_with_browser, makes about two dozen comparisons
                // before returning.
                if (R.string.hello == id) {
                    return "Xin chào";
                } else if (R.string.reload == id) {
                    return "Tải lại";
                } else if (R.string.connection_lost == id) {
                    return "Oops! Mất kết nối";
                } else if (R.string.something_went_wrong == id) {
                    return "Có lỗi xảy ra";
                } else if (R.string.connection_error == id) {
                    return "Lỗi kết nối";
                } else if (R.string.unable_to_connect == id) {
                    return "Không thể kết nối đến máy chủ";
                } else if (R.string.dialog_tips_title == id) {
                    return "Hãy theo hướng dẫn dưới đây để hiện nút";
                } else if (R.string.dont_ask_again == id) {
                    return "Không nhắc lại";
                } else if (R.string.dismiss == id) {
                    return "Ẩn";
                } else if (R.string.remind_me == id) {
                    return "Bỏ qua";
                } else if (R.string.retry == id) {
                    return "Thử lại";
                } else if (R.string.exit == id) {
                    return "Thoát";
                } else if (R.string.please_wait == id) {
                    return "Xin đợi";
                } else if (R.string.logging_in == id) {
                    return "Đang đăng nhập";
                } else if (R.string.connecting_facebook == id) {
                    return "Đang kết nối tài khoản Facebook";
                } else if (R.string.connecting_google == id) {
                    return "Đang kết nối tài khoản Google";
                } else if (R.string.connecting_google_play == id) {
                    return "Đang kết nối tài khoản Google Play";
                } else if (R.string.connecting_server == id) {
                    return "Đang kết nối";
                } else if (R.string.copied == id) {
                    return "Đã copy!";
                } else if (R.string.complete_now == id) {
                    return "Hoàn thiện ngay";
                } else if (R.string.notice == id) {
                    return "Thông báo";
                } else if (R.string.bind_account == id) {
                    return "Nối TK ngay";
                } else if (R.string.draw_over_apps_title == id) {
                    return "Chú ý";
                } else if (R.string.draw_over_apps_message == id) {
                    return "Bạn cần cung cấp quyền để game hoạt động tốt nhất";
                } else if (R.string.open_with_browser == id) {
                    return "Bạn sẽ được chuyển ra ngoài app. Đồng ý tiếp tục?";
                }


                // Yes and no sit in a separate if after the main chain. This block is reached only
                // when the main chain matched nothing; if it also fails, control leaves the
                // language branch and the method returns "".
                if (R.string.yes == id) {
                    return "Đồng ý";
                } else if (R.string.no == id) {
                    return "Không";
                }
            } else if ("eng".equalsIgnoreCase(lang)) {
                if (R.string.hello == id) {
                    return "Hello";
                } else if (R.string.reload == id) {
                    return "Reload";
                } else if (R.string.connection_lost == id) {
                    return "Oops! Connection lost";
                } else if (R.string.something_went_wrong == id) {
                    return "Oops! Something went wrong";
                } else if (R.string.connection_error == id) {
                    return "Connection error";
                } else if (R.string.unable_to_connect == id) {
                    return "Unable to connect to server";
                } else if (R.string.dialog_tips_title == id) {
                    return "You can show up the button as following";
                } else if (R.string.dont_ask_again == id) {
                    return "Don't ask again";
                } else if (R.string.dismiss == id) {
                    return "Dismiss";
                } else if (R.string.remind_me == id) {
                    return "Remind me";
                } else if (R.string.retry == id) {
                    return "Retry";
                } else if (R.string.exit == id) {
                    return "Exit";
                } else if (R.string.please_wait == id) {
                    return "Please wait";
                } else if (R.string.logging_in == id) {
                    return "Logging in";
                } else if (R.string.connecting_facebook == id) {
                    return "Connecting to your Facebook account";
                } else if (R.string.connecting_google == id) {
                    return "Connecting to your Google account";
                } else if (R.string.connecting_google_play == id) {
                    return "Connecting to your Google Play account";
                } else if (R.string.connecting_server == id) {
                    return "Connecting to server";
                } else if (R.string.copied == id) {
                    return "Copied!";
                } else if (R.string.complete_now == id) {
                    return "Complete now";
                } else if (R.string.notice == id) {
                    return "Notice";
                } else if (R.string.bind_account == id) {
                    return "Bind account";
                } else if (R.string.draw_over_apps_title == id) {
                    // Returns the same text as R.string.notice, so in English these two ids cannot
                    // be told apart from the returned string alone.
                    return "Notice";
                } else if (R.string.draw_over_apps_message == id) {
                    return "You have to grant Draw Over Apps permission for our game to perform full features";
                } else if (R.string.open_with_browser == id) {
                    return "You are leaving the app. Continue?";
                }
                if (R.string.yes == id) {
                    return "Yes";
                } else if (R.string.no == id) {
                    return "No";
                }
            } else if ("zh_cn".equalsIgnoreCase(lang)) {
                if (R.string.hello == id) {
                    return "你好";
                } else if (R.string.reload == id) {
                    return "重新下载";
                } else if (R.string.connection_lost == id) {
                    return "链接断线";
                } else if (R.string.something_went_wrong == id) {
                    return "出错";
                } else if (R.string.connection_error == id) {
                    return "链接出错";
                } else if (R.string.unable_to_connect == id) {
                    return "无法链接服务器";
                } else if (R.string.dialog_tips_title == id) {
                    return "请按照下面的说明来显示按钮";
                } else if (R.string.dont_ask_again == id) {
                    return "不在提醒";
                } else if (R.string.dismiss == id) {
                    return "屏蔽";
                } else if (R.string.remind_me == id) {
                    return "跳过";
                } else if (R.string.retry == id) {
                    return "重试";
                } else if (R.string.exit == id) {
                    return "退出";
                } else if (R.string.please_wait == id) {
                    return "请稍等";
                } else if (R.string.logging_in == id) {
                    return "正在登陆";
                } else if (R.string.connecting_facebook == id) {
                    return "正在链接Facebook账号";
                } else if (R.string.connecting_google == id) {
                    return "正在链接Google账号";
                } else if (R.string.connecting_google_play == id) {
                    return "正在链接Google Play账号";
                } else if (R.string.connecting_server == id) {
                    return "正在链接";
                } else if (R.string.copied == id) {
                    return "已复制";
                } else if (R.string.complete_now == id) {
                    return "马上完善";
                } else if (R.string.notice == id) {
                    return "通知";
                } else if (R.string.bind_account == id) {
                    return "马上链接账号";
                } else if (R.string.draw_over_apps_title == id) {
                    return "备注";
                } else if (R.string.draw_over_apps_message == id) {
                    return "请提供权限，让游戏最好地运行";
                } else if (R.string.open_with_browser == id) {
                    return "您会转到外挂应用。同意继续？";
                }
                if (R.string.yes == id) {
                    return "同意";
                } else if (R.string.no == id) {
                    return "取消";
                }
            } else if ("ind".equalsIgnoreCase(lang)) {
                if (R.string.hello == id) {
                    return "Halo";
                } else if (R.string.reload == id) {
                    return "Memuat ulang";
                } else if (R.string.connection_lost == id) {
                    return "Oops! Koneksi terputus";
                } else if (R.string.something_went_wrong == id) {
                    return "Oops! Terjadi kesalahan";
                } else if (R.string.connection_error == id) {
                    return "Koneksi error";
                } else if (R.string.unable_to_connect == id) {
                    return "Tidak dapat terhubung ke server";
                } else if (R.string.dialog_tips_title == id) {
                    return "Tampilkan tombol";
                } else if (R.string.dont_ask_again == id) {
                    return "Jangan tanya lagi";
                } else if (R.string.dismiss == id) {
                    return "Abaikan";
                } else if (R.string.remind_me == id) {
                    return "Ingatkan";
                } else if (R.string.retry == id) {
                    return "Coba lagi";
                } else if (R.string.exit == id) {
                    return "Keluar";
                } else if (R.string.please_wait == id) {
                    return "Harap tunggu";
                } else if (R.string.logging_in == id) {
                    return "Masuk";
                } else if (R.string.connecting_facebook == id) {
                    return "Terhubung ke akun Facebook";
                } else if (R.string.connecting_google == id) {
                    return "Terhubung ke akun Google";
                } else if (R.string.connecting_google_play == id) {
                    return "Terhubung ke akun Google Play";
                } else if (R.string.connecting_server == id) {
                    return "Terhubung ke server";
                } else if (R.string.copied == id) {
                    return "Disalin!";
                } else if (R.string.complete_now == id) {
                    return "Selesai";
                } else if (R.string.notice == id) {
                    return "Pemberitahuan";
                } else if (R.string.bind_account == id) {
                    return "Ikat akun";
                } else if (R.string.draw_over_apps_title == id) {
                    return "Notice";
                } else if (R.string.draw_over_apps_message == id) {
                    return "You have to grant Draw Over Apps permission for our game to perform full features";
                } else if (R.string.open_with_browser == id) {
                    return "You are leaving the app. Continue?";
                }
                if (R.string.yes == id) {
                    return "Yes";
                } else if (R.string.no == id) {
                    return "No";
                }
            } else {
                if (R.string.hello == id) {
                    return "Hello";
                } else if (R.string.reload == id) {
                    return "Reload";
                } else if (R.string.connection_lost == id) {
                    return "Oops! Connection lost";
                } else if (R.string.something_went_wrong == id) {
                    return "Oops! Something went wrong";
                } else if (R.string.connection_error == id) {
                    return "Connection error";
                } else if (R.string.unable_to_connect == id) {
                    return "Unable to connect to server";
                } else if (R.string.dialog_tips_title == id) {
                    return "You can show up the button as following";
                } else if (R.string.dont_ask_again == id) {
                    return "Don't ask again";
                } else if (R.string.dismiss == id) {
                    return "Dismiss";
                } else if (R.string.remind_me == id) {
                    return "Remind me";
                } else if (R.string.retry == id) {
                    return "Retry";
                } else if (R.string.exit == id) {
                    return "Exit";
                } else if (R.string.please_wait == id) {
                    return "Please wait";
                } else if (R.string.logging_in == id) {
                    return "Logging in";
                } else if (R.string.connecting_facebook == id) {
                    return "Connecting to your Facebook account";
                } else if (R.string.connecting_google == id) {
                    return "Connecting to your Google account";
                } else if (R.string.connecting_google_play == id) {
                    return "Connecting to your Google Play account";
                } else if (R.string.connecting_server == id) {
                    return "Connecting to server";
                } else if (R.string.copied == id) {
                    return "Copied!";
                } else if (R.string.complete_now == id) {
                    return "Complete now";
                } else if (R.string.notice == id) {
                    return "Notice";
                } else if (R.string.bind_account == id) {
                    return "Bind account";
                } else if (R.string.draw_over_apps_title == id) {
                    return "Notice";
                } else if (R.string.draw_over_apps_message == id) {
                    return "You have to grant Draw Over Apps permission for our game to perform full features";
                } else if (R.string.open_with_browser == id) {
                    return "You are leaving the app. Continue?";
                }
                if (R.string.yes == id) {
                    return "Yes";
                } else if (R.string.no == id) {
                    return "No";
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        // Reached for an unhandled id in any branch or after an exception; callers receive an
        // empty string, never null.
        return "";
    }


    /**
     * drawable() routes every id through here, so a mapping added here applies to all drawable()
     * callers without changing them.
     */
    public static int drawableResource(Context context, int id) {
        // No language-specific drawables yet; the resource id is returned unchanged.
        return id;
    }

    /**
     * Loads the id chosen by drawableResource() through ContextCompat.getDrawable. An unknown id
     * raises the framework's Resources.NotFoundException, which is not caught here.
     */
    public static Drawable drawable(Context context, int id) {
        return ContextCompat.getDrawable(context, drawableResource(context, id));
    }
}
