/*
 * The fields are typed Object, so code reading them must cast them to their actual types.
 */
package auth;

/** FMO 登录凭据：注册服务签发的用户证书与中间证书（JsonObject）、Ed25519 私钥种子（32 字节）和 ping 得到的服务器信息。 */
public final class CertBundle {
    public Object userCert;
    public Object intermediateCert;
    public Object seed;
    public Object server;
}
