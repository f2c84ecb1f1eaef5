package beltavel.main;

import android.util.SparseIntArray;

import androidx.databinding.DataBinderMapper;

import java.util.ArrayList;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {

  private static final SparseIntArray emptyArray = new SparseIntArray(0);

  @Override
  public List collectDependencies() {
    // The base adapters mapper is the only registered dependency, so the list is sized for one.
    ArrayList localizedBaseRegistries = new ArrayList(1);
    localizedBaseRegistries.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return localizedBaseRegistries;
  }
}
