package androidx.databinding;

/**
 * The app's own mapper, which DataBindingUtil asks: it joins the mappers of the app's modules.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {

    DataBinderMapperImpl() {
        addMapper(new online.valvabex.android.module.download.DataBinderMapperImpl());
    }
}
