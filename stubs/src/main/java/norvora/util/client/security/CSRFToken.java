// Stands in for the framework's CSRF check: a session's token is its session id.
package norvora.util.client.security;

import javax.servlet.http.HttpSession;

public class CSRFToken {

  public static boolean validateToken(String token, HttpSession session) {
    return token != null && token.equals(session.getId());
  }
}
