package app.dmr;

/** 列表里的一行：正文、操作按钮与菜单按钮经 ClickRouter 送到 MainActivity。 */
public final class ListEntry {
}
