/*
 * Extends the egit RepositoryService with webhook creation and with a hook on paged requests. That
 * hook makes repository listings deserialize as ExtendedRepository, so the permissions in GitHub's
 * response are kept; callers still receive Repository instances, since ExtendedRepository is a
 * subclass.
 */
package jetbrains.youtrack.integration.github.rest;

import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;

import org.eclipse.egit.github.core.IRepositoryIdProvider;
import org.eclipse.egit.github.core.Repository;
import org.eclipse.egit.github.core.client.GitHubClient;
import org.eclipse.egit.github.core.client.PageIterator;
import org.eclipse.egit.github.core.client.PagedRequest;
import org.eclipse.egit.github.core.service.RepositoryService;

public class ExtendedRepositoryService extends RepositoryService {

  public ExtendedRepositoryService(GitHubClient client) {
    super(client);
  }


  public WebHook createWebHook(IRepositoryIdProvider repository, WebHook webHook) throws IOException {
    // Posts the hook to /repos/{id}/hooks, where getId yields the owner/name form, and returns the
    // hook as created by GitHub.
    return client.post("/repos/" + getId(repository) + "/hooks", webHook, WebHook.class);
  }


  /**
   * Only requests whose type is exactly List of Repository are retyped; every other paged request
   * keeps its type and goes through unchanged.
   */
  protected <V> PageIterator<V> createPageIterator(PagedRequest<V> request) {
    Type requestType = request.getType();
    if (requestType instanceof ParameterizedType) {
      ParameterizedType type = (ParameterizedType) requestType;
      Type rawType = type.getRawType();
      if (rawType == List.class) {
        Type[] args = type.getActualTypeArguments();
        if (args.length == 1 && args[0] == Repository.class) {
          // override type for gson
          request.setType(new TypeToken<List<ExtendedRepository>>() {
          }.getType());
        }
      }
    }
    return super.createPageIterator(request);
  }
}
