package app.horizon

/**
 * A step that does its work without a page of its own.
 */
abstract class ActionStep : WizardStep()
