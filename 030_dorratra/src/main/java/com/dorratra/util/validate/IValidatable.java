package com.dorratra.util.validate;

/**
 * Something, such as an editor or a field, whose contents can be checked before they are used.
 */
public interface IValidatable {

    /**
     * Checks the contents with no constraint flags set.
     *
     * @throws ValidationException if the contents are not valid
     */
    public void IValidatable_validate() throws ValidationException;

    /**
     * Checks the contents.
     *
     * @param validationConstraintFlags flags that select the constraints to check
     * @throws ValidationException if the contents are not valid
     */
    public void IValidatable_validate(int validationConstraintFlags) throws ValidationException;
}
