/*
 * Gives the master login holder a second type name in the subsystem package, adding only its own
 * serialization id.
 */
package webclient.subsys;

import webclient.sso.MasterLogin;

/**
 * 平台登录用户信息，即主系统的MasterLogin
 */
public class MastLoginInfo extends MasterLogin
{
    private static final long serialVersionUID = 6212528349618043515L;

    public MastLoginInfo(String userid, String password)
    {
        super(userid, password);
    }
}
