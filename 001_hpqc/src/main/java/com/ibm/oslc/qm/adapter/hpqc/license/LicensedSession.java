/*
 * Tracks one licensed user session built from an HPQCSession. The user id and the LWSSO and HPQC
 * session cookies are copied once in the constructor; the HTTP cookie, remote host, client flags
 * and login, logout and expiry times are filled in afterwards through setters. isLoggedIn needs
 * the captured credentials plus a login time and no logout time. isExpired checks the local expiry
 * time before asking the wrapped HPQCSession, and getDuration measures from login to logout,
 * expiry or the current time. Equality depends on the HPQC session cookie alone.
 */
package com.ibm.oslc.qm.adapter.hpqc.license;

import com.ibm.oslc.qm.adapter.hpqc.manager.HPQCSession;

import java.util.Calendar;

public class LicensedSession
{
   private String userId;
   private String lwssoSessionCookie;
   private String hpqcSessionCookie;
   private String httpSessionCookie;
   private String remoteHost;
   /**
    * Set by setExpired; once non-null, isExpired returns true without asking hpqcSession, and
    * getDuration ends here when no logout time is set.
    */
   private Calendar expiredTime;
   private Calendar loginTime;
   private Calendar logoutTime;
   private boolean isBrowser;
   private String userAgent;
   private boolean isOAuth;
   private boolean isSSO;
   private HPQCSession hpqcSession;

   public LicensedSession(HPQCSession hpqcSession)
   {
      // These three values are read only here, so the getters never see later changes inside the
      // HPQCSession; isExpired still queries it on each call.
      this.hpqcSession = hpqcSession;
      this.userId = hpqcSession.getUser();
      this.lwssoSessionCookie = hpqcSession.getLWSSOCookie();
      this.hpqcSessionCookie = hpqcSession.getQCSessionCookie();
   }

   public String getUser() { return userId; }
   public String getLWSSOSessionCookie() { return lwssoSessionCookie; }
   public String getHPQCSessionCookie() { return hpqcSessionCookie; }
   public String getHTTPSessionCookie() { return httpSessionCookie; }
   public void setHTTPSessionCookie(String cookie) { this.httpSessionCookie = cookie; }
   public Calendar getExpired() { return expiredTime; }
   public void setExpired(Calendar expired) { this.expiredTime = expired; }
   public Calendar getLogin() { return loginTime; }
   public void setLogin(Calendar login) { this.loginTime = login; }
   public String getRemoteHost() { return remoteHost; }
   public void setRemoteHost(String remoteHost) { this.remoteHost = remoteHost; }
   public void setBrowser(boolean isBrowser) { this.isBrowser = isBrowser; }
   public String getUserAgent() { return userAgent; }
   public void setUserAgent(String agent) { this.userAgent = agent; }
   public boolean isOAuth() { return this.isOAuth; }
   public void setOAuth(boolean isOAuth) { this.isOAuth = isOAuth; }
   public boolean isSSO() { return this.isSSO; }
   public void setSSO(boolean isSSO) { this.isSSO = isSSO; }
   public Calendar getLogout() { return logoutTime; }
   public void setLogout(Calendar logout) { this.logoutTime = logout; }

   public boolean isBrowser()
   {
      return isBrowser;
   }

   public boolean isExpired()
   {
      if (expiredTime != null)
         return true;

      return hpqcSession.isExpired();
   }

   public boolean isLoggedIn()
   {
      if (userId != null &&
          lwssoSessionCookie != null &&
          hpqcSessionCookie != null &&
          loginTime != null &&
          logoutTime == null)
         return true;
      else
         return false;
   }

   public boolean isLoggedOut()
   {
      if (logoutTime != null)
         return true;
      else
         return false;
   }

   /**
    * Returns -1 when no login time is recorded. Otherwise the end point is the logout time, else
    * the expiry time, else now; for example, login at 10,000 ms and logout at 13,500 ms gives
    * 3,500 even if an expiry time is also set.
    */
   public long getDuration()
   {
      if (loginTime == null)
         return -1;

      long start = loginTime.getTimeInMillis();
      long end = System.currentTimeMillis();

      if (logoutTime != null)
         end = logoutTime.getTimeInMillis();
      else if (expiredTime != null)
         end = expiredTime.getTimeInMillis();

      return end - start;
   }

   /**
    * Two sessions are equal when their HPQC session cookies are equal; the user, the LWSSO cookie
    * and every timestamp are ignored.
    */
   @Override
   public boolean equals(Object o)
   {
      if (o instanceof LicensedSession)
      {
         String otherCookie = ((LicensedSession)o).getHPQCSessionCookie();
         return otherCookie.equals(hpqcSessionCookie);
      }

      return false;
   }
}
