/*
 * Declares what the reader expects from a page view: moving between pages and chapters, reporting
 * the current position, and the hooks through which touch input reaches a page controller and a
 * menu listener.
 */
package com.bratalia.view;

import com.bratalia.activity.readview.BaseReadViewActivity;
import com.bratalia.net.ChapterPaginator;

/**
 * 封装：各种阅读页(Page)方式
 */
public interface ReadPage {

    /**
     * 跳转到当前章节的对应页上
     */
    void goToPage(final int pageIndex, final PageTurnType turnType);

    /**
     * 跳转到对应章节
     */
    void goToChapter(ChapterPaginator.ParsedChapter chapter, int chapterCount);

    /**
     * 下一页
     */
    boolean nextPage();

    /**
     * 上一页
     */
    boolean prevPage();

    /**
     * 获取当前阅读页码
     */
    int getCurPageIdx();

    /**
     * 获取当前的章节
     */
    ChapterPaginator.ParsedChapter getCurChapter();

    /**
     * 获取当前章节的总页数
     */
    int getTotalPageNum();

    /**
     * 获取总章节数
     */
    int getTotalChapterNum();

    /**
     * 释放资源
     */
    void release();

    /**
     * 设置PageChangeListener
     */
    void setOnPageChangedListener(final BaseReadViewActivity.OnPageChangedListener pageChangeListener);

    /**
     * Touch handling calls this, not the page's own nextPage or prevPage, to turn a page.
     */
    interface PageController {
        void prevPage();

        void nextPage2();
    }

    /**
     * Tells goToPage how a page was reached; ReadPageView2 accepts it but moves the same way for
     * all three.
     */
    enum PageTurnType {
        NEXT_PAGE, PRE_PAGE, JUMP_PAGE
    }

    interface MenuRequestListener {
        enum MenuAction {
            Menu, AUTO_REFRESH, AUTO_SPEEK, EXIT_AUTO_SPEEK, CHANGE_SOURCE, MENU_SHOW, MENU_HIDE
        }

        /**
         * One action per call; the touch handler does not read the returned boolean.
         */
        boolean onMenuAction(MenuAction menu_Show);
    }

    /**
     * 设置菜单监听器
     */
    void setMenuRequestListener(MenuRequestListener menuRequestListener);

    /**
     * 给Page设置TurnPageTask
     */
    void setPageController(PageController turnPageTask);

    /**
     * 更新视图
     */
    void refresh();

    /**
     * 重新加载章节
     * <p/>
     * 字体变大，章节内容也就发生了变化
     */
    void reloadChapter();

    void updateScreenSize();


    void clearChapter();
}
