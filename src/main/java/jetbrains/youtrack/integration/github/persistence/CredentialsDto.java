package jetbrains.youtrack.integration.github.persistence;

/**
 * Carries either a login and password pair or a single token. Each constructor sets only its own
 * fields and leaves the others null, and the setters can change any field later.
 */
public class CredentialsDto {
  private String myLogin;
  private String myPassword;
  private String myToken;

  public CredentialsDto(String login, String password) {
    setLogin(login);
    setPassword(password);
  }

  public CredentialsDto(String token) {
    setToken(token);
  }

  public String getLogin() {
    return myLogin;
  }

  public void setLogin(String login) {
    this.myLogin = login;
  }

  public String getPassword() {
    return myPassword;
  }

  public void setPassword(String password) {
    this.myPassword = password;
  }

  public String getToken() {
    return myToken;
  }

  public void setToken(String token) {
    this.myToken = token;
  }
}
