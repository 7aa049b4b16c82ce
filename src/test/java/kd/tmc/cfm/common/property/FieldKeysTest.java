/*
 * Checks the literal string values of property-key constants on BatchIntAddNewProp and
 * ContractApplyProp, so a changed key fails here.
 */
package kd.tmc.cfm.common.property;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class FieldKeysTest {

    @Test
    void e5_fieldKeyConstants() {
        assertEquals("2ATRFN3QLV/T", BatchIntAddNewProp.PERMISSION_ENTRUST_LOAN);
        assertEquals("calcOverInt", BatchIntAddNewProp.PARAM_CALCOVERINT);
        assertEquals("entry_rentplan", ContractApplyProp.ENTRY_RENTPLAN);
    }
}
