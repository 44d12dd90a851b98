/*
 * Renders the hint content for one change passed in the "change" parameter, which must be a
 * CommonChangeDTO. renderTemplate builds and renders two child components in a fixed order: first
 * VcsHintCommon, then VcsHintCommandNoUser. Each child gets its own parameter map holding the same
 * change. After the children, it appends the escaped description of the change's noUserReason when
 * one is set. doBuildComponentTree sets up the same two children under the same ref names without
 * rendering them, so the two methods must stay in step.
 */
package jetbrains.youtrack.integration.github.ui;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.integration.vcs.CommonChangeDTO;
import jetbrains.youtrack.integration.vcs.NoUserReasonImpl;
import jetbrains.youtrack.integration.vcs.ui.VcsHintCommandNoUser_HtmlTemplateComponent;
import jetbrains.youtrack.integration.vcs.ui.VcsHintCommon_HtmlTemplateComponent;

import webr.framework.function.HtmlStringUtil;
import webr.framework.textBuilder.TBuilderContext;

public class CommonHintContent_HtmlTemplateComponent extends TemplateComponent {

  public CommonHintContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String name, Map<String, Object> templateParameters) {
    super(null, parentTemplateComponent, name, templateParameters);
  }

  public CommonHintContent_HtmlTemplateComponent(TemplateComponent parentTemplateComponent, String name) {
    super(null, parentTemplateComponent, name);
  }

  public CommonHintContent_HtmlTemplateComponent(TemplateActionController templateActionController, String name, Map<String, Object> templateParameters) {
    super(templateActionController, null, name, templateParameters);
  }

  public CommonHintContent_HtmlTemplateComponent(TemplateActionController templateActionController, TemplateComponent parentTemplateComponent, String name, Map<String, Object> templateParameters) {
    super(templateActionController, parentTemplateComponent, name, templateParameters);
  }

  public CommonHintContent_HtmlTemplateComponent(Map<String, Object> templateParameters) {
    super(null, null, "CommonHintContent", templateParameters);
  }

  public CommonHintContent_HtmlTemplateComponent() {
    super(null, null, "CommonHintContent");
  }

  protected void renderTemplate(Map<String, Object> rootParameters, TBuilderContext tBuilderContext) {
    // A new map is made for each child, so changing one child's parameters cannot affect the
    // other.
    Map<String, Object> commonHintParameters = TemplateComponent.newParamsMap();
    commonHintParameters.put("change", (CommonChangeDTO) tBuilderContext.getCurrentTemplateComponent().getTemplateParameters().get("change"));
    TemplateComponent commonHintComponent = tBuilderContext.getCurrentTemplateComponent();
    if (commonHintComponent != null) {
      String refTemplateName = "VcsHintCommon";
      // If the context still holds a child under this ref name from an earlier build, that
      // instance is reused and only its parameters are replaced. A new component is created only
      // when none exists.
      TemplateComponent oldTemplateComponent = tBuilderContext.getOldChildTemplateComponent(refTemplateName);
      if (oldTemplateComponent == null) {
        commonHintComponent = new VcsHintCommon_HtmlTemplateComponent(commonHintComponent, refTemplateName, commonHintParameters);
      } else {
        commonHintComponent = oldTemplateComponent;
        oldTemplateComponent.setTemplateParameters(commonHintParameters);
      }
    } else {
      // With no current component, the child is created with no controller, parent or name.
      commonHintComponent = new VcsHintCommon_HtmlTemplateComponent(null, null, null, commonHintParameters);
    }
    commonHintComponent.setRefName("VcsHintCommon");
    TemplateComponent commonHintParent = tBuilderContext.getCurrentTemplateComponent();
    if (commonHintParent != null) {
      // The child is registered with the parent under its template name, which is how a later
      // build finds it again as an old child.
      commonHintParent.addChildTemplateComponent(commonHintComponent.getTemplateName(), commonHintComponent);
    }
    // Renders the common hint into the context right away. Its position here puts it before the
    // no-user hint and the reason text.
    TemplateComponent.buildTemplateComponent(commonHintComponent, tBuilderContext);
    Map<String, Object> noUserHintParameters = TemplateComponent.newParamsMap();
    noUserHintParameters.put("change", (CommonChangeDTO) tBuilderContext.getCurrentTemplateComponent().getTemplateParameters().get("change"));
    TemplateComponent noUserHintComponent = tBuilderContext.getCurrentTemplateComponent();
    if (noUserHintComponent != null) {
      String refTemplateName = "VcsHintCommandNoUser";
      TemplateComponent oldTemplateComponent = tBuilderContext.getOldChildTemplateComponent(refTemplateName);
      if (oldTemplateComponent == null) {
        noUserHintComponent = new VcsHintCommandNoUser_HtmlTemplateComponent(noUserHintComponent, refTemplateName, noUserHintParameters);
      } else {
        noUserHintComponent = oldTemplateComponent;
        oldTemplateComponent.setTemplateParameters(noUserHintParameters);
      }
    } else {
      noUserHintComponent = new VcsHintCommandNoUser_HtmlTemplateComponent(null, null, null, noUserHintParameters);
    }
    noUserHintComponent.setRefName("VcsHintCommandNoUser");
    TemplateComponent noUserHintParent = tBuilderContext.getCurrentTemplateComponent();
    if (noUserHintParent != null) {
      noUserHintParent.addChildTemplateComponent(noUserHintComponent.getTemplateName(), noUserHintComponent);
    }
    TemplateComponent.buildTemplateComponent(noUserHintComponent, tBuilderContext);
    // The reason text is written only when the change has a noUserReason. The description takes
    // the "server" link of the first entity in the change's processors together with the reason
    // itself.
    if (!(EntityOperations.equals(((CommonChangeDTO) tBuilderContext.getCurrentTemplateComponent().getTemplateParameters().get("change")).noUserReason, null))) {
      tBuilderContext.append(HtmlStringUtil.html(((NoUserReasonImpl) (Object) DnqUtils.getPersistentClassInstance(((CommonChangeDTO) tBuilderContext.getCurrentTemplateComponent().getTemplateParameters().get("change")).noUserReason, "NoUserReason")).getDescription(AssociationSemantics.getToOne(QueryOperations.getFirst(((CommonChangeDTO) tBuilderContext.getCurrentTemplateComponent().getTemplateParameters().get("change")).processors), "server")
      , ((CommonChangeDTO) tBuilderContext.getCurrentTemplateComponent().getTemplateParameters().get("change")).noUserReason)));
    }
  }

  @Override
  protected void doBuildComponentTree(Map<String, Object> rootParameters, TBuilderContext tBuilderContext) {
    Map<String, Object> commonHintParameters = TemplateComponent.newParamsMap();
    commonHintParameters.put("change", (CommonChangeDTO) tBuilderContext.getCurrentTemplateComponent().getTemplateParameters().get("change"));
    TemplateComponent commonHintParent = tBuilderContext.getCurrentTemplateComponent();
    TemplateComponent commonHintComponent;
    if (commonHintParent != null) {
      String refTemplateName = "VcsHintCommon";
      TemplateComponent oldTemplateComponent = tBuilderContext.getOldChildTemplateComponent(refTemplateName);
      if (oldTemplateComponent != null) {
        commonHintComponent = oldTemplateComponent;
        oldTemplateComponent.setTemplateParameters(commonHintParameters);
      } else {
        commonHintComponent = new VcsHintCommon_HtmlTemplateComponent(commonHintParent, refTemplateName, commonHintParameters);
      }
      // The child is added to the parent whether it was reused or newly created.
      commonHintParent.addChildTemplateComponent(commonHintComponent.getTemplateName(), commonHintComponent);
    } else {
      // Without a current component, the single-map constructor is used, which gives the child the
      // template's default name.
      commonHintComponent = new VcsHintCommon_HtmlTemplateComponent(commonHintParameters);
    }
    TemplateComponent.buildComponentTree(commonHintComponent, tBuilderContext);
    Map<String, Object> noUserHintParameters = TemplateComponent.newParamsMap();
    noUserHintParameters.put("change", (CommonChangeDTO) tBuilderContext.getCurrentTemplateComponent().getTemplateParameters().get("change"));
    TemplateComponent noUserHintParent = tBuilderContext.getCurrentTemplateComponent();
    TemplateComponent noUserHintComponent;
    if (noUserHintParent != null) {
      String refTemplateName = "VcsHintCommandNoUser";
      TemplateComponent oldTemplateComponent = tBuilderContext.getOldChildTemplateComponent(refTemplateName);
      if (oldTemplateComponent != null) {
        noUserHintComponent = oldTemplateComponent;
        oldTemplateComponent.setTemplateParameters(noUserHintParameters);
      } else {
        noUserHintComponent = new VcsHintCommandNoUser_HtmlTemplateComponent(noUserHintParent, refTemplateName, noUserHintParameters);
      }
      noUserHintParent.addChildTemplateComponent(noUserHintComponent.getTemplateName(), noUserHintComponent);
    } else {
      noUserHintComponent = new VcsHintCommandNoUser_HtmlTemplateComponent(noUserHintParameters);
    }
    TemplateComponent.buildComponentTree(noUserHintComponent, tBuilderContext);
  }
}
