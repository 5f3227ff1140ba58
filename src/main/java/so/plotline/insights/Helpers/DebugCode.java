package so.plotline.insights.Helpers;

/**
 * Category names sent as the "category" property of debug events; renaming a constant changes the
 * reported value.
 */
public enum DebugCode {
  // General
  PLOTLINE_LOG,

  // API Code
  PL_I_RESPONSE_RECEIVED,

  // Lifecycle / Disabled states
  PL_E_ACTIVE_CAMPAIGN_SHOWING,
  /**
   * PL_E codes mark failures or rejections, PL_I codes mark informational events.
   */
  PL_E_FLOW_ALREADY_ACTIVE,
  PL_E_NULL_ACTIVITY_OR_ACTIVE_CAMPAIGN,

  // Step/Trigger Config errors
  PL_E_EMPTY_STEP_OR_EMPTY_TRIGGERS,
  PL_E_NON_ELEMENT_HAS_ELEMENT_IDS,
  PL_E_TRIGGER_EVENT_MISMATCH,
  PL_E_MISSING_ELEMENT_ID_OR_SELECTOR,
  PL_E_PAGE_NOT_IN_STEP_TRIGGERS,
  PL_E_ELEMENT_NOT_VISIBLE,
  PL_E_ELEMENT_HIDDEN_BY_MARGIN_FILTER,

  // Display errors
  PL_E_NULL_ANCHOR_RECTS,
  PL_E_VIEW_FACTORY_RETURNED_NULL,

  // Campaign flag
  PL_E_NO_ACTIVE_STEP,
  PL_E_PLOTLINE_DISABLED_OR_STEP_TYPE_DISABLED,

  // Step/campaign id
  PL_I_STEP_REJECTED_DETAIL,
  PL_I_SHOWING_STEP,

  // Resource errors
  PL_E_RESOURCE_LOADING_FAILED
}
