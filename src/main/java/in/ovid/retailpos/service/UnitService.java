/*
 * Stores units, held in Customer objects, through UnitRepository; reads pass straight through.
 * Saves trim and uppercase the code, trim the name, reject a code held by another unit, and insert
 * new units as active.
 */
package in.ovid.retailpos.service;

import java.sql.SQLException;
import java.util.List;

import in.ovid.retailpos.model.Customer;
import in.ovid.retailpos.repository.UnitRepository;

public class UnitService {
    private final UnitRepository repository=new UnitRepository();public List<Customer> listUnits()throws SQLException{return repository.findAll();}public List<Customer> listActiveUnits()throws SQLException{return repository.findActive();}public Customer findUnit(Long id)throws SQLException{return repository.findById(id);}public Customer findUnitByCode(String code)throws SQLException{return repository.findByCode(code);}
    /**
     * The duplicate check runs on the normalized code, so " kg" and "KG" clash. An existing unit
     * keeps its active flag on update.
     */
    public void saveUnit(Customer unit)throws SQLException{normalizeUnit(unit);if(repository.existsByCode(unit.getCode(),unit.getId()))throw new IllegalArgumentException("A unit with this code already exists.");if(unit.getId()==null){unit.setActive(true);repository.insert(unit);}else{repository.update(unit);}}
    /**
     * Activation and deactivation both require a selected unit that has an id.
     */
    public void activateUnit(Customer unit)throws SQLException{if(unit==null||unit.getId()==null)throw new IllegalArgumentException("Please select a unit first.");repository.activate(unit.getId());}
    public void deactivateUnit(Customer unit)throws SQLException{if(unit==null||unit.getId()==null)throw new IllegalArgumentException("Please select a unit first.");repository.deactivate(unit.getId());}
    /**
     * Both fields are checked for blankness before trimming, so whitespace-only input fails
     * instead of being saved empty.
     */
    private void normalizeUnit(Customer unit){if(unit==null)throw new IllegalArgumentException("Unit is required.");if(unit.getCode()==null||unit.getCode().isBlank())throw new IllegalArgumentException("Unit code is required.");if(unit.getName()==null||unit.getName().isBlank())throw new IllegalArgumentException("Unit name is required.");unit.setCode(unit.getCode().trim().toUpperCase());unit.setName(unit.getName().trim());}
}
