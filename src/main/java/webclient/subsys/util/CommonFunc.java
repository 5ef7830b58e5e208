package webclient.subsys.util;

/**
 * 子系统使用的公共函数，与webclient.esen.util.sso.util.CommonFunc相同
 */
public class CommonFunc extends webclient.esen.util.sso.util.CommonFunc
{
}
